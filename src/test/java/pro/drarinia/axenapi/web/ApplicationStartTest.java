/*
 * Smoke test on the shared integration context. Startup must have created the link-graph tables,
 * the progress service must report a status, and a STOMP client must connect to /ws on the random
 * server port.
 */
package pro.drarinia.axenapi.web;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import pro.drarinia.axenapi.web.service.linkgraph.LinkGraphProgressService;

import java.util.concurrent.TimeUnit;

import static org.assertj.core.api.Assertions.assertThat;

class ApplicationStartTest extends AbstractIntegrationTest {

    @LocalServerPort
    int port;

    @Autowired
    JdbcTemplate jdbcTemplate;

    @Autowired
    LinkGraphProgressService linkGraphProgressService;

    @Test
    void startsWithSchemaLinkGraphAndStompEndpoint() throws Exception {
        // In LIKE the underscores match any single character; exactly seven matching tables are
        // expected.
        Integer tables = jdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME LIKE 'LINK_GRAPH_%'", Integer.class);
        assertThat(tables).isEqualTo(7);
        assertThat(linkGraphProgressService.getStatus()).isNotNull();

        WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
        // The handler does nothing. The test waits at most ten seconds for the session, and a
        // timeout fails it.
        StompSession session = client.connectAsync("ws://localhost:" + port + "/ws", new StompSessionHandlerAdapter() {
        }).get(10, TimeUnit.SECONDS);
        assertThat(session.isConnected()).isTrue();
        session.disconnect();
    }
}
