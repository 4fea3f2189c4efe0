/*
 * Start program, a stand-in for the tablet itself, not part of the app: runs the app on the Host
 * stand-in in real time, so the shop's PC program can drive it on port 8888. It prints the top
 * screen whenever it changes and reads the customer's touches from standard input:
 *   tap TEXT              clicks the view showing TEXT (the PIN keypad)
 *   touch X Y [X Y ...]   touches at the first point, moves through the rest, lifts at the last
 *   shot FILE             writes the top screen as a PNG
 *   quit                  ends the program
 */
package com.evvotix.merlinsignature.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Tablet {

    @Test
    public void run() throws Exception {
        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                String line;
                while ((line = in.readLine()) != null) {
                    typed.add(line.trim());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        reader.setDaemon(true);
        reader.start();

        Host host = new Host();
        host.launch();
        System.out.println("Listening on port 8888. Commands: tap TEXT | touch X Y [X Y ...] | shot FILE | quit");
        String shown = "";
        long last = System.currentTimeMillis();
        while (true) {
            String command = typed.poll(100, TimeUnit.MILLISECONDS);
            long now = System.currentTimeMillis();
            host.idle(now - last);
            last = now;
            if (command != null && !command.isEmpty()) {
                String[] words = command.split("\\s+", 2);
                if (words[0].equals("quit")) {
                    break;
                } else if (words[0].equals("tap") && words.length > 1) {
                    if (!host.tap(words[1])) {
                        System.out.println("nothing shows " + words[1]);
                    }
                } else if (words[0].equals("touch") && words.length > 1) {
                    String[] numbers = words[1].split("\\s+");
                    float[] xy = new float[numbers.length & ~1];
                    for (int i = 0; i < xy.length; i++) {
                        xy[i] = Float.parseFloat(numbers[i]);
                    }
                    if (xy.length > 0) {
                        host.touch(xy);
                    }
                } else if (words[0].equals("shot") && words.length > 1) {
                    host.shot(words[1]);
                    System.out.println("wrote " + words[1]);
                } else {
                    System.out.println("? " + command);
                }
            }
            String screen = host.screen();
            if (!screen.equals(shown)) {
                System.out.println(screen);
                shown = screen;
            }
        }
        host.shutdown();
    }
}
