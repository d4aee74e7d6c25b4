/*
 * Part of the stand-in gateway server: paying a merchant's terminal (terminal info, payment, confirm, reverse), favourites and abuse reports.
 */
package gateway;

class PayOps {
    static void register(GatewayServer server) {
    }
}
