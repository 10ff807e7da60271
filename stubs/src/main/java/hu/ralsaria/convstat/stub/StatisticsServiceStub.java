/*
 * Binds an HttpServer to the loopback address, reads each posted body as rootless JSON into a
 * CreateStatRequest, and answers with an empty 200 or 400 response. Items sent under one
 * transaction id build up across requests, in a map updated only inside the synchronized record
 * method, until a commit request removes the entry and prints its summed rows and sizes.
 */
package hu.ralsaria.convstat.stub;

import hu.ralsaria.convstat.main.entities.CreateStatItem;
import hu.ralsaria.convstat.main.entities.CreateStatRequest;
import hu.ralsaria.convstat.main.entities.MessageType;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Unmarshaller;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

import org.eclipse.persistence.jaxb.JAXBContextFactory;
import org.eclipse.persistence.jaxb.UnmarshallerProperties;

/**
 * Stand-in for the statistics service: it is not the real service, only a small server on
 * localhost that takes the JSON requests the engine posts. It refuses unknown message and action
 * types, gathers the items per transaction id and, on commit, prints one line per transaction.
 */
public class StatisticsServiceStub {

    public static final String PATH = "/convstat/stat";

    private final HttpServer server;
    private final PrintStream out;
    private final JAXBContext context;
    private final Map<String, List<CreateStatItem>> transactions = new HashMap<>();

    public StatisticsServiceStub(int port, PrintStream out) throws Exception {
        this.out = out;
        context = JAXBContextFactory.createContext(new Class<?>[]{CreateStatRequest.class}, null);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        try {
            Unmarshaller unmarshaller = context.createUnmarshaller();
            unmarshaller.setProperty(UnmarshallerProperties.MEDIA_TYPE, "application/json");
            unmarshaller.setProperty(UnmarshallerProperties.JSON_INCLUDE_ROOT, false);
            CreateStatRequest request = unmarshaller.unmarshal(new StreamSource(exchange.getRequestBody()), CreateStatRequest.class).getValue();
            MessageType.valueOf(request.getMessageType());
            if (request.getActionType() == null || request.getTransactionid() == null) {
                throw new IllegalArgumentException("actionType and transactionid are required");
            }
            record(request);
        } catch (Exception ex) {
            out.println("REFUSED " + ex);
            status = 400;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private synchronized void record(CreateStatRequest request) {
        List<CreateStatItem> items = transactions.computeIfAbsent(request.getTransactionid(), k -> new ArrayList<>());
        if (request.getItems() != null) {
            items.addAll(request.getItems());
        }
        if (request.isCommit()) {
            transactions.remove(request.getTransactionid());
            out.println("STAT transaction=" + request.getTransactionid()
                    + " messageType=" + request.getMessageType()
                    + " action=" + request.getActionType()
                    + " environment=" + request.getEnvironment()
                    + " items=" + items.size()
                    + " rows=" + items.stream().mapToLong(CreateStatItem::getRows).sum()
                    + " size=" + items.stream().mapToLong(CreateStatItem::getSize).sum());
        }
    }

    /**
     * args[0]: the port, 8089 when not given.
     */
    public static void main(String[] args) throws Exception {
        StatisticsServiceStub stub = new StatisticsServiceStub(args.length > 0 ? Integer.parseInt(args[0]) : 8089, System.out);
        stub.start();
        System.out.println("Statistics stand-in listening on http://localhost:" + stub.getPort() + PATH);
    }
}
