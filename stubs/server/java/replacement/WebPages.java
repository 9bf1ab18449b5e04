/*
 * Replacement server: the app's plain web pages (the message of the day the start shows, the
 * privacy page the information overlay opens). Each page is a file of the data set,
 * data/pages/<host>/<path>; a page not there is a 404, as on the real host.
 */
package replacement;

import java.io.File;
import java.io.IOException;

final class WebPages implements ReplacementServer.Endpoint {

    @Override
    public ReplacementServer.Reply handle(ReplacementServer.Request request) throws IOException {
        File pages = new File(ReplacementServer.dataDir(), "pages");
        File page = new File(new File(pages, request.host), request.path);
        if (request.path.contains("..") || !page.isFile()) {
            return new ReplacementServer.Reply(404, "text/plain", ("no page " + request.host + request.path).getBytes("UTF-8"));
        }
        return new ReplacementServer.Reply(200, "text/html; charset=UTF-8", ReplacementServer.data("pages/" + request.host + request.path));
    }
}
