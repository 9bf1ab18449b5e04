/*
 * Replacement server: the endpoints it answers, registered at start. Each issue that needs an
 * outside server adds its endpoints here.
 */
package replacement;

final class Endpoints {

    private Endpoints() {
    }

    static void register() {
    }
}
