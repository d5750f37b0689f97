/*
 * Runs `git submodule update --init` for each submodule path listed in submodule.txt, one git
 * process per path, on a fixed thread pool. main first locates the list file through
 * getAbsolutePath, then reads an optional thread count from the first argument, loads the
 * non-empty lines and submits one task per line. The tasks and a separate monitor thread share a
 * CountDownLatch sized to the line count and the errorMap. Each task stores git's output in
 * errorMap and counts down; the monitor waits for zero, prints the non-empty logs and shuts the
 * pool down.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 实现git命令批量切换多个submodule到当前基准，多线程并发处理加速
 */
public class Main {

    /**
     * Resolved against the parent of the working directory, not the working directory itself.
     */
    private static String TARGET_SUBMODULE_PATH = "submodule.txt";
    // 同时开启的线程数
    private static Integer nThreads = 10;
    // 文件分隔符
    private static final String FILE_SEPARATOR = System.getProperty("file.separator");
    // 存储目标文件的绝对路径
    private static String ABSOLUTE_PATH_FOR_BAT;
    // 错误日志的内容
    static HashMap<String, StringBuffer> errorMap = new HashMap<>();

    public static void main(String[] args) {
        // 文件校验
        getAbsolutePath();
        // All formatting with this instance happens on the monitor thread only.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // A missing argument (ArrayIndexOutOfBoundsException), a non-numeric one
            // (NumberFormatException) or a count below 1 is caught here, and the default of 10 threads stays.
            if (args[0] != null && args[0].length() > 0) {
                if (Integer.valueOf(args[0]) < 1) {
                    throw new IllegalArgumentException(args[0]);
                }
                // For example, argument "4" gives a pool of 4 threads, while "0" throws above and
                // leaves 10.
                nThreads = Integer.valueOf(args[0]);
                System.out.println("The Thread count is：" + nThreads);
            }
        } catch (Exception e) {
            System.out.println("参数异常，启用默认线程数：" + nThreads);
        }

        // 创建线程池
        ExecutorService executorService = Executors.newFixedThreadPool(nThreads);
        // 将文件中的 submodule 目录加载到临时集合 fileNames 中
        final ArrayList<String> fileNames = new ArrayList<>();
        BufferedReader reader = null;
        try {
            // Each non-empty line becomes one task; duplicate lines are kept and updated twice,
            // and whitespace-only lines pass the length check.
            reader = new BufferedReader(new FileReader(new File(ABSOLUTE_PATH_FOR_BAT)));
            String tempString;
            while ((tempString = reader.readLine()) != null) {
                if (tempString.length() > 0) {
                    fileNames.add(tempString);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }

        // An empty or unreadable list ends main here, before the latch or any task exists.
        if (fileNames.size() <= 0) {
            System.out.println("未发现文件，更新错误！");
            return;
        }

        // 计数器，所有目录更新结束后的主线程监听
        final CountDownLatch countDownLatch = new CountDownLatch(fileNames.size());

        /**
         * 等待所有工作线程结束后输出日志
         */
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This thread starts before any task is submitted, so the start message precedes
                // the work, and await blocks until every task has counted down.
                try {
                    System.out.println(df.format(new Date()) + ":" + "共" + fileNames.size() + "个submodule准备更新......");
                    countDownLatch.await();
                    System.out.println(df.format(new Date()) + ":" + "submodule更新结束！日志如下:");
                    // 日志数据
                    for (Map.Entry<String, StringBuffer> entry : errorMap.entrySet()) {
                        // Submodules whose git run printed nothing are left out of the log.
                        if (entry.getValue().length() > 0) {
                            System.out.println(entry.getKey() + ":" + "\r\n" + entry.getValue());
                        }
                    }
                } catch (InterruptedException e) {
                    System.out.println(df.format(new Date()) + ":" + "submodule更新失败！");
                    e.printStackTrace();
                } finally {
                    // 关闭线程池
                    executorService.shutdown();
                }
            }
        }).start();

        // 循环所有目录，执行批处理命令
        for (final String fileName : fileNames) {
            executorService.execute(new Runnable() {
                public void run() {
                    InputStream in = null;
                    try {
                        // For fileName libs/core this builds: git.exe submodule update --init --
                        // "libs/core", which is then split on whitespace into the process
                        // arguments.
                        String command = "git.exe submodule update --init -- " + "\"" + fileName + "\"";
                        System.out.println(command);
                        Process process = new ProcessBuilder(command.split("\\s+")).redirectErrorStream(true).start();

                        /**
                         * 阻塞并构件错误信息
                         */
                        in = process.getErrorStream();
                        // Stderr is merged into stdout, so this stream is empty and no pipe is left open; all
                        // lines are read below in the order git wrote them, and a full pipe cannot block git.
                        BufferedReader bReader = new BufferedReader(new InputStreamReader(in));
                        String line;
                        StringBuffer stringBuffer = new StringBuffer();
                        while ((line = bReader.readLine()) != null) {
                            stringBuffer.append(line + "\r\n");
                        }

                        /**
                         * 阻塞并构件日志信息
                         */
                        in = process.getInputStream();
                        bReader = new BufferedReader(new InputStreamReader(in));
                        while ((line = bReader.readLine()) != null) {
                            stringBuffer.append(line + "\r\n");
                        }

                        // 记录错误日志
                        synchronized (errorMap) {
                            // Reached only when both reads complete; if starting or reading the
                            // process throws, the stack trace is printed and no entry is stored
                            // for that path.
                            errorMap.put(fileName, stringBuffer);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The latch countdown below sits in finally, so the count reaches zero
                        // even when a task throws, and the monitor does not wait forever.
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // 标记运行结束,countdownlatch.countDown()方法可以在任意线程中运行
                        countDownLatch.countDown();
                    }
                }
            });
        }
    }


    /**
     * For example, a working directory of /work/tool gives /work/submodule.txt. A missing file
     * throws before the thread count is parsed or any pool is created.
     */
    private static void getAbsolutePath() {
        File root = new File(System.getProperty("user.dir"));
        ABSOLUTE_PATH_FOR_BAT = root.getParentFile().getAbsolutePath() + FILE_SEPARATOR + TARGET_SUBMODULE_PATH;
        final File f = new File(ABSOLUTE_PATH_FOR_BAT);
        if (false == f.exists()) {
            throw new RuntimeException("Dir for " + ABSOLUTE_PATH_FOR_BAT + " not Found..."
                    + "Please Check your Dir...");
        }
        System.out.println("Your " + TARGET_SUBMODULE_PATH + " is under " + ABSOLUTE_PATH_FOR_BAT);
    }
}
