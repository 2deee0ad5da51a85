package cl.pelnorex.web.example;

import cl.pelnorex.web.Base64Codec;
import cl.pelnorex.web.digest.DigestFilter;
import cl.pelnorex.web.security.SecurityFilter;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.EnumSet;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.plus.jndi.Resource;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.mariadb.jdbc.MariaDbDataSource;

/**
 * Example host: does what a web application's web.xml and its container would do for the
 * filters, on embedded Jetty. It binds the MariaDB DataSource in JNDI, mounts SecurityFilter on
 * /desktopfx (an anonymous context) and /ws (not one), and DigestFilter on /digest; behind each
 * filter a servlet writes back the request's cl.pelnorex.web.security.* attributes.
 */
public final class ExampleServer {

    private ExampleServer() {}

    /**
     * Starts the example on the loopback address.
     *
     * @param port port to listen on, or 0 for any free port
     * @return the started server
     * @throws Exception if the server does not start
     */
    public static Server start(final int port) throws Exception {
        // The example.db.url, example.db.user and example.db.password system properties override
        // these defaults.
        final MariaDbDataSource dataSource = new MariaDbDataSource(
            System.getProperty("example.db.url", "jdbc:mariadb://localhost:3306/pelnorex"));
        dataSource.setUser(System.getProperty("example.db.user", "pelnorex"));
        dataSource.setPassword(System.getProperty("example.db.password", "pelnorex"));
        // A null scope binds the name JVM-wide. TestHost.putWord looks it up as
        // SecurityConfig.dataSourceJndiName, so the two names must agree.
        new Resource(null, "jdbc/pelnorexDesktopFxDataSource", dataSource);
        final Server server = new Server();
        final ServerConnector connector = new ServerConnector(server);
        // Loopback only; TestHost builds its URLs on 127.0.0.1.
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        // The same filter class serves /desktopfx and /ws, yet only /desktopfx lets anonymous
        // tokens through.
        server.setHandler(new ContextHandlerCollection(context("/desktopfx", new SecurityFilter()),
            context("/ws", new SecurityFilter()), context("/digest", new DigestFilter())));
        server.start();
        return server;
    }

    private static ServletContextHandler context(final String path, final Filter filter) {
        final ServletContextHandler context = new ServletContextHandler(path);
        // Only REQUEST dispatches pass the filter; forwards and includes skip it.
        context.addFilter(new FilterHolder(filter), "/*", EnumSet.of(DispatcherType.REQUEST));
        // The servlet sees only requests that the filter passed on.
        context.addServlet(new ServletHolder(new AttributesServlet()), "/*");
        return context;
    }

    /**
     * Writes back one line name=value for each cl.pelnorex.web.security.* attribute.
     */
    @SuppressWarnings("serial")
    private static final class AttributesServlet extends HttpServlet {
        @Override
        protected void service(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException {
            response.setContentType("text/plain;charset=UTF-8");
            final PrintWriter out = response.getWriter();
            // The order of the lines is not fixed, so tests look for each line with contains.
            for (final String name : Collections.list(request.getAttributeNames())) {
                if (name.startsWith("cl.pelnorex.web.security.")) {
                    final Object value = request.getAttribute(name);
                    // byte[] values are written in Base64, and others through their string form.
                    out.println(name + '=' + ((value instanceof byte[]) ? Base64Codec.encode((byte[]) value) : value));
                }
            }
        }
    }

    public static void main(final String[] args) throws Exception {
        // example.port defaults to 8080. join blocks until the server stops.
        start(Integer.getInteger("example.port", 8080)).join();
    }
}
