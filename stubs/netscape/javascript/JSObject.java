/*
 * Stand-in for the browser Java Plug-in's netscape.javascript.JSObject: the page's window that the
 * plug-in hands to an applet. There is no page here, so it prints on standard output what the page
 * would receive and returns null.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

public class JSObject {

    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    public Object call(String methodName, Object... args) {
        System.out.println(methodName + Arrays.deepToString(args));
        return null;
    }

    /**
     * Always null here, unlike the plug-in.
     */
    public Object eval(String script) {
        System.out.println(script);
        return null;
    }
}
