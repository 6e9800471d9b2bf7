package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.bukkit.entity.Player;

/**
 * The example start: boots the stand-in server in the folder given (default {@code run}) and reads
 * lines from stdin: {@code join NAME}, {@code leave NAME}, {@code NAME: /cf ...}, {@code /cf ...}
 * (as the console), {@code tick [N]}, {@code stop}. It prints what the console and players are told.
 */
public final class ExampleStart {

    private ExampleStart() {
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new StreamHandler(System.out, new SimpleFormatter()) {
            @Override
            public synchronized void publish(LogRecord record) {
                super.publish(record);
                flush();
            }
        });
        Host.setEcho(true);
        Host host = Host.boot(Path.of(args.length > 0 ? args[0] : "run"));
        String name = host.plugin().getName();
        if (!host.plugin().isEnabled()) {
            System.out.println(name + " failed to enable; the log above says why.");
            host.stop();
            return;
        }
        System.out.println(name + " is enabled. Type: join NAME | leave NAME | NAME: /cf ... | /cf ... | tick [N] | stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.equals("stop")) {
                break;
            }
            int colon = line.indexOf(": /");
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            } else if (line.startsWith("join ")) {
                host.join(line.substring(5).strip());
            } else if (line.startsWith("leave ")) {
                Player player = host.server().getPlayerExact(line.substring(6).strip());
                if (player == null) {
                    System.out.println("Nobody of that name is online.");
                } else {
                    host.quit(player);
                }
            } else if (line.startsWith("/")) {
                host.run(host.console(), line);
            } else if (colon > 0) {
                Player player = host.server().getPlayerExact(line.substring(0, colon));
                if (player == null) {
                    System.out.println(line.substring(0, colon) + " is not online; join them first.");
                } else {
                    host.run(player, line.substring(colon + 2));
                }
            } else if (line.equals("tick") || line.startsWith("tick ")) {
                try {
                    host.tick(line.equals("tick") ? 1 : Integer.parseInt(line.substring(5).strip()));
                    System.out.println("(tick " + host.server().getCurrentTick() + ")");
                } catch (NumberFormatException error) {
                    System.out.println("tick takes a whole number of ticks.");
                }
            } else {
                System.out.println("Unknown line. Type: join NAME | leave NAME | NAME: /cf ... | /cf ... | tick [N] | stop");
            }
        }
        host.stop();
    }
}
