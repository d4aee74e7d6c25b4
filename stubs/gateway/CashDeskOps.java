/*
 * Part of the stand-in gateway server: cash desks (create, lists, lottery, loan payment).
 */
package gateway;

class CashDeskOps {
    static void register(GatewayServer server) {
    }
}
