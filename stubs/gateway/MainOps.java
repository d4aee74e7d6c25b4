/*
 * Part of the stand-in gateway server: the operations of the main tabs, the drawer and the background services.
 */
package gateway;

class MainOps {
    static void register(GatewayServer server) {
    }
}
