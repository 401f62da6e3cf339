/*
 * Stand-in for the browser's Java Plug-in and the page that embeds the applet, which can't be had
 * here. It creates SignApplet as the Plug-in does (constructor, init, start), calls the public
 * method named by the first argument with the other arguments as its string arguments (found by
 * name and argument count, as the page's script reaches it), prints the result and getErrorCode(),
 * then stops and destroys the applet.
 */
import java.lang.reflect.Method;
import java.util.Arrays;

import ru.welrelin.sir.security.jcp.applet.SignApplet;

public class AppletHost {

    public static void main(String[] args) throws Exception {
        SignApplet applet = new SignApplet();
        applet.init();
        applet.start();

        String[] methodArgs = Arrays.copyOfRange(args, 1, args.length);
        for (Method method : SignApplet.class.getMethods()) {
            if (method.getName().equals(args[0]) && method.getParameterCount() == methodArgs.length) {
                System.out.println(method.invoke(applet, (Object[]) methodArgs));
                System.out.println("errorCode: " + applet.getErrorCode());
                break;
            }
        }

        applet.stop();
        applet.destroy();
    }
}
