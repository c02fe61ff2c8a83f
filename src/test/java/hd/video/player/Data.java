/*
 * Builds JSON strings in the feed's shape, for TestServer to serve and for Gson to parse into the
 * model types.
 */
package hd.video.player;

/** Feed answers in the API's JSON form. */
public class Data {

    public static String stream(String... articles) {
        // stream(a, b) wraps the two articles in data.items, the envelope StreamResponse reads;
        // with no arguments the list is empty.
        return "{\"data\":{\"items\":[" + String.join(",", articles) + "]}}";
    }

    public static String image(String name) {
        return "{\"url_list\":[{\"url\":\"http://p.example/img/" + name + ".png\"}]}";
    }

    /** An article of the given list style, with the images, video and author that style shows. */
    public static String article(String itemId, int listStyle, String title) {
        // The group id is the item id with g in front, so item 3 gets g3, as StatsTest expects.
        // The triple-escaped quotes in the content become escaped quotes in the JSON and plain
        // quotes once parsed, which gives an img tag with a data-src attribute.
        return "{\"group_id\":\"g" + itemId + "\",\"item_id\":\"" + itemId + "\",\"title\":\"" + title + "\","
                + "\"source\":\"Source " + itemId + "\",\"share_url\":\"http://share.example/" + itemId + "\","
                + "\"list_style\":" + listStyle + ",\"behot_time\":1500000000,"
                + (listStyle == 1 || listStyle == 5 ? "\"middle_image\":" + image(itemId) + "," : "")
                + (listStyle == 3 || listStyle == 6 || listStyle == 7 ? "\"large_image\":" + image(itemId) + "," : "")
                + (listStyle == 2 ? "\"image_list\":[" + image(itemId + "a") + "," + image(itemId + "b") + "," + image(itemId + "c") + "]," : "")
                + (listStyle == 6 ? "\"video\":{\"id\":\"v" + itemId + "\",\"duration\":125},"
                        + "\"user_info\":{\"name\":\"Author " + itemId + "\",\"avatar\":{\"uri\":\"http://p.example/img/avatar.png\"}}," : "")
                + "\"content\":\"<p>Text of " + itemId + " <img data-src=\\\"http://p.example/img/in.png\\\"></p>\"}";
    }
}
