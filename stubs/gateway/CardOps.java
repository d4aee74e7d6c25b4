/*
 * Part of the stand-in gateway server: card-to-card transfer, transfer password, return credit, fund transfer, top-up, bills and charity.
 */
package gateway;

class CardOps {
    static void register(GatewayServer server) {
    }
}
