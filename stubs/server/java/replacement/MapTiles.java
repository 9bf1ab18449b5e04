/*
 * Replacement server: the tile server of the map layers. It serves each layer's config file (the
 * JavaScript settings MapConfiguration reads: tileSize, originX, originY, resolutions) and the
 * layer's tiles, as plain one-colour PNG images (a tile server is a renderer and is not rebuilt
 * here): base/z/(column/100)/(row/100)/column_row.png, as MdvTileStorageFormatter addresses them.
 */
package replacement;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Serves the same fixed grid settings for every config name, and every tile of a layer as one
 * single-colour PNG, drawn on first request and cached per layer. Unlike a rendering tile server,
 * the tile bytes never depend on zoom, column or row.
 */
final class MapTiles implements ReplacementServer.Endpoint {

    static final int TILE_SIZE = 256;
    static final int TILES_PER_FOLDER = 100;
    /** Spherical Mercator in metres, y pointing south from 12,000,000 (the app's "MRCV"). */
    static final double HALF_WORLD = 20037508.342789244;
    static final int ZOOM_LEVELS = 19;

    /** Config file name → the tile folder of its layer. */
    private static final Map<String, String> CONFIGS = new HashMap<>();
    /** Tile folder → colour of its tiles (the overlays see-through). */
    private static final Map<String, Color> COLOURS = new HashMap<>();

    static {
        CONFIGS.put("mdvMapSettings_RRP_App.js", "osm");
        CONFIGS.put("mdvMapSettings_TOP_MRCV.js", "top");
        CONFIGS.put("mdvMapSettings_Over1_MRCV.js", "rrp1");
        CONFIGS.put("mdvMapSettings_Over2_MRCV.js", "rrp2");
        COLOURS.put("osm", new Color(0xE8, 0xF0, 0xD8));
        COLOURS.put("top", new Color(0x70, 0x90, 0x60, 0x60));
        COLOURS.put("rrp1", new Color(0xD0, 0x30, 0x30, 0x50));
        COLOURS.put("rrp2", new Color(0x30, 0x50, 0xD0, 0x50));
    }

    private static final Pattern TILE = Pattern.compile("/tiles/(\\w+)/(\\d+)/(-?\\d+)/(-?\\d+)/(-?\\d+)_(-?\\d+)\\.png");

    private final Map<String, byte[]> tiles = new HashMap<>();

    @Override
    public ReplacementServer.Reply handle(ReplacementServer.Request request) throws IOException {
        String name = request.path.substring(request.path.lastIndexOf('/') + 1);
        if (CONFIGS.containsKey(name) && request.path.equals("/tiles/" + name)) {
            return ReplacementServer.Reply.text("application/javascript", config());
        }
        Matcher m = TILE.matcher(request.path);
        if (m.matches() && COLOURS.containsKey(m.group(1))) {
            int z = Integer.parseInt(m.group(2));
            int column = Integer.parseInt(m.group(5));
            int row = Integer.parseInt(m.group(6));
            long count = 1L << z;
            boolean inGrid = z < ZOOM_LEVELS && column >= 0 && row >= 0 && column < count && row < count;
            boolean inFolder = Integer.parseInt(m.group(3)) == Math.floorDiv(column, TILES_PER_FOLDER)
                    && Integer.parseInt(m.group(4)) == Math.floorDiv(row, TILES_PER_FOLDER);
            if (inGrid && inFolder) {
                return new ReplacementServer.Reply(200, "image/png", tile(m.group(1)));
            }
        }
        return new ReplacementServer.Reply(404, "text/plain", ("no tile " + request.path).getBytes("UTF-8"));
    }

    /** The grid: the whole Mercator world in one tile at zoom 0, each level halving the resolution. */
    static String config() {
        StringBuilder resolutions = new StringBuilder();
        for (int z = 0; z < ZOOM_LEVELS; z++) {
            resolutions.append(z == 0 ? "" : ", ").append(2 * HALF_WORLD / TILE_SIZE / (1L << z));
        }
        return "var mdvMapSettings = {\n"
                + "  tileSize: " + TILE_SIZE + ",\n"
                + "  originX: " + (-HALF_WORLD) + ",\n"
                + "  originY: " + (12000000 - HALF_WORLD) + ",\n"
                + "  resolutions: [" + resolutions + "]\n"
                + "};\n";
    }

    private synchronized byte[] tile(String layer) throws IOException {
        byte[] png = tiles.get(layer);
        if (png == null) {
            BufferedImage image = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setColor(COLOURS.get(layer));
            g.fillRect(0, 0, TILE_SIZE, TILE_SIZE);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            png = out.toByteArray();
            tiles.put(layer, png);
        }
        return png;
    }
}
