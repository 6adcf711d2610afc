/*
 * Stand-in for the browser that hosts the applets, the host's part and no more: it creates the
 * applet, makes the page's settings calls given on the command line, shows the applet in a window,
 * calls init() and start(), and then makes each call read from standard input as the page's script
 * would. Closing the window calls stop() and destroy() and exits.
 *
 * Usage: AppletViewer <applet class> ["method arg ..." ...]
 */
package browser;

import java.applet.Applet;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

public class AppletViewer {

    public static void main(String[] args) throws Exception {
        Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        for (int index = 1; index < args.length; index++) {
            call(applet, args[index]);
        }

        Frame frame = new Frame(args[0]);
        frame.add(applet);
        frame.setSize(540, 680);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                System.exit(0);
            }
        });
        applet.init();
        applet.start();
        frame.setVisible(true);

        BufferedReader page = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = page.readLine()) != null; ) {
            if (!line.isBlank()) {
                call(applet, line);
            }
        }
    }

    private static void call(Applet applet, String line) {
        String[] words = line.trim().split("\\s+");
        try {
            for (Method method : applet.getClass().getMethods()) {
                Class<?>[] types = method.getParameterTypes();
                if (method.getName().equals(words[0]) && types.length == words.length - 1) {
                    Object[] values = new Object[types.length];
                    for (int index = 0; index < types.length; index++) {
                        values[index] = convert(words[index + 1], types[index]);
                    }
                    Object result = method.invoke(applet, values);
                    if (method.getReturnType() != void.class) {
                        print(result);
                    }
                    return;
                }
            }
            System.out.println("No public method " + words[0] + " with " + (words.length - 1) + " arguments");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Object convert(String word, Class<?> type) {
        if ("null".equals(word)) {
            return null;
        } else if (type == int.class) {
            return Integer.parseInt(word);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(word);
        }
        return word;
    }

    private static void print(Object result) {
        if (result != null && result.getClass().isArray()) {
            for (int index = 0; index < Array.getLength(result); index++) {
                System.out.println(Array.get(result, index));
            }
        } else {
            System.out.println(result);
        }
    }
}
