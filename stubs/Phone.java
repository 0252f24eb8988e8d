/*
 * Stand-in for the CC-Swiper phone app, the client of controller/SwipeServer (plain TCP, port 4343):
 *
 *   java stubs/Phone.java <host> <port> <command>...
 *
 * Sends each command as one frame (4-byte little-endian length + UTF-8 text, as SwipeServer.receive reads it), reads the
 * reply (SwipeServer.sendMsg: 4-byte LE length + text + 4-byte LE data length + data) and prints the text and the
 * data length; finally sends "exit". The commands are model/ActionCenter's: next, like <id>, dislike <id>,
 * fav <id>, folders, filter <json>; pass each as one argument, e.g. "like MyMod" 'filter {"onlyNew":false}'.
 * A command the server answers with nothing (e.g. bad JSON) prints "no reply" after 10 seconds.
 */
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class Phone
{
    public static void main(String[] args) throws Exception
    {
        if(args.length < 2)
        {
            System.out.println("usage: java stubs/Phone.java <host> <port> <command>...");
            System.exit(2);
        }
        try(Socket socket = new Socket(args[0], Integer.parseInt(args[1])))
        {
            socket.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            for(int i = 2; i < args.length; i++)
            {
                send(out, args[i]);
                try
                {
                    String text = new String(in.readNBytes(readLength(in)), StandardCharsets.UTF_8);
                    int dataLength = readLength(in);
                    in.readNBytes(dataLength);
                    System.out.println("[PHONE]: " + args[i] + " -> " + text + " | data: " + dataLength + " bytes");
                }
                catch (SocketTimeoutException e)
                {
                    System.out.println("[PHONE]: " + args[i] + " -> no reply");
                }
            }
            send(out, "exit");
        }
    }

    static void send(OutputStream out, String text) throws Exception
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int n = bytes.length;
        out.write(new byte[] {(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
        out.write(bytes);
        out.flush();
    }

    static int readLength(DataInputStream in) throws Exception
    {
        byte[] b = new byte[4];
        in.readFully(b);
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }
}
