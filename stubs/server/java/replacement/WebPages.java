/*
 * Replacement server: the plain web pages the apps open (the cycle planner's message of the day
 * and privacy page; the ticketing library's help: FAQ, imprint, each region's privacy, terms and
 * contact pages; the operator's night timetable), served from stubs/server/data/web/{host}/{path}
 * ("index.html" for a directory); a page not there is a 404.
 */
package replacement;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

final class WebPages implements ReplacementServer.Endpoint {

    @Override
    public ReplacementServer.Reply handle(ReplacementServer.Request request) throws IOException {
        File root = new File(new File(ReplacementServer.dataDir(), "web"), request.host);
        File file = new File(root, request.path);
        if (file.isDirectory()) file = new File(file, "index.html");
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
            return new ReplacementServer.Reply(404, "text/html; charset=UTF-8", "<html><body>Seite nicht gefunden</body></html>".getBytes("UTF-8"));
        }
        return new ReplacementServer.Reply(200, "text/html; charset=UTF-8", Files.readAllBytes(file.toPath()));
    }
}
