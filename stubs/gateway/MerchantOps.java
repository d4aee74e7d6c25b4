/*
 * Part of the stand-in gateway server: the merchant's tools (acceptors, terminals, reports, images, directory, shebas, accounts, settlement, SizPay).
 */
package gateway;

class MerchantOps {
    static void register(GatewayServer server) {
    }
}
