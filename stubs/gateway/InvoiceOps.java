/*
 * Part of the stand-in gateway server: invoices (units, register/confirm/reject/delete/send, lists, detail, phone number lookup).
 */
package gateway;

class InvoiceOps {
    static void register(GatewayServer server) {
    }
}
