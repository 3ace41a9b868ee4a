// Sostituto, su questa macchina, del server pubblico del test di velocita' (glohost di TestVelocita),
// che da qui non si raggiunge: GET /__down?bytes=N manda N byte, POST /__up legge tutto il corpo e
// risponde 200. Avvio: java stubs/ServerTestVelocita.java [porta]  (0: una porta libera); stampa
// "porta N". L'app lo usa con -Ddortalin.host.testvelocita=http://127.0.0.1:N
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class ServerTestVelocita {
    public static void main(String[] args) throws IOException {
        int porta = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        server.createContext("/__down", scambio -> {
            long daInviare = 0;
            String query = scambio.getRequestURI().getQuery();
            for (String parte : query == null ? new String[0] : query.split("&")) {
                if (parte.startsWith("bytes=")) daInviare = Long.parseLong(parte.substring(6));
            }
            scambio.sendResponseHeaders(200, daInviare == 0 ? -1 : daInviare);
            try (OutputStream uscita = scambio.getResponseBody()) {
                byte[] blocco = new byte[64 * 1024];
                for (long inviati = 0; inviati < daInviare; ) {
                    int n = (int) Math.min(blocco.length, daInviare - inviati);
                    uscita.write(blocco, 0, n);
                    inviati += n;
                }
            }
        });
        server.createContext("/__up", scambio -> {
            try (InputStream entrata = scambio.getRequestBody()) {
                entrata.transferTo(OutputStream.nullOutputStream());
            }
            scambio.sendResponseHeaders(200, -1);
            scambio.close();
        });
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("porta " + server.getAddress().getPort());
    }
}
