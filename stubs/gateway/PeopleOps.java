/*
 * Part of the stand-in gateway server: profile, sessions, referral, points, messages and chat, Hafez, and the technician's address test.
 */
package gateway;

class PeopleOps {
    static void register(GatewayServer server) {
    }
}
