/*
 * Fetches text, JSON and bytes with HTTP GET through one shared client. Each public method reports
 * failure as null, false, an empty result or a nonzero code instead of throwing. Every request
 * goes through get, which rewrites the address with target, sends the request and returns the body
 * only on status 200. Language files and images are written straight to disk. The image helpers
 * scrape the img addresses from an image search page and use the first one.
 */
package controller;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import model.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import utils.LanguageHelper;

import view.MSGView.LanguagePopup.LanguagePopupController;

/*
 * The only class that talks to the network. Every call gives up after a few seconds and answers what its callers
 * take as failure. With the system property s4mm.server (e.g. http://127.0.0.1:8089) each request goes to that
 * server, path and query kept.
 */
public class NetworkController
{
    /**
     * Used twice: as the client's connect limit and as the limit for each whole request.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(4);
    private static final String IMAGE_SEARCH = "https://www.google.com/search?tbm=isch&q=";
    /**
     * One client is shared by all calls and follows redirects, so the status that get checks is
     * the status of the final response.
     */
    private static final HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).followRedirects(HttpClient.Redirect.NORMAL).build();

    private CentralController centralController;

    public NetworkController(CentralController centralController)
    {
        this.centralController = centralController;
    }

    private static URI target(String url)
    {
        URI uri = URI.create(url);
        String server = System.getProperty("s4mm.server");
        if(server == null || server.isBlank())
            return uri;
        URI s = URI.create(server);
        return URI.create(s.getScheme() + "://" + s.getRawAuthority() + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
    }

    /**
     * Any exception is logged and gives null, including a malformed url thrown from target. Any
     * status other than 200 also gives null. The log line shows the url as given, not the
     * rewritten one.
     */
    private static <T> T get(String url, HttpResponse.BodyHandler<T> handler)
    {
        try
        {
            HttpRequest request = HttpRequest.newBuilder(target(url)).timeout(TIMEOUT).header("User-Agent", "Mozilla/5.0").GET().build();
            HttpResponse<T> response = client.send(request, handler);
            if(response.statusCode() == 200)
                return response.body();
            System.out.println("[NETWORK]: " + url + " answered " + response.statusCode());
        }
        catch (Exception e)
        {
            System.out.println("[NETWORK]: " + url + " " + e.getMessage() + " " + e.getCause());
        }
        return null;
    }

    public static String getBodyFromUrls(String url)
    {
        String body = get(url, HttpResponse.BodyHandlers.ofString());
        return body == null ? null : body.trim();
    }

    public static JSONObject getJsonFromUrls(String url)
    {
        try
        {
            String body = getBodyFromUrls(url);
            // A body that is not a valid JSON object gives null, the same as a network failure, so
            // callers can't tell the two apart.
            return body == null ? null : new JSONObject(body);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static JSONArray getJsonArrayFromUrls(String url)
    {
        try
        {
            String body = getBodyFromUrls(url);
            return body == null ? null : new JSONArray(body);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Returns 0 when the file was written and the bundles were refreshed, 1 when nothing was
     * downloaded or there is no language folder, and 2 when writing failed. The download runs
     * before the folder check.
     */
    public static int downloadLanguage(LanguagePopupController.LanguageItem item, Settings settings)
    {
        byte[] body = get(item.getLink(), HttpResponse.BodyHandlers.ofByteArray());
        File folder = settings.getLanguageFolder();
        if(body == null || folder == null)
            return 1;
        try
        {
            // An existing file with the same save name is overwritten.
            Files.write(new File(folder, item.getSaveName()).toPath(), body);
            LanguageHelper.getBundleSetRefresh();
            return 0;
        }
        catch (Exception e)
        {
            System.out.println("[NETWORK]: " + e.getMessage() + " " + e.getCause());
            return 2;
        }
    }

    /* the addresses of the images an image search page shows for the query */
    public static List<String> getGooglePicturesUrls(String query)
    {
        List<String> urls = new ArrayList<>();
        // URLEncoder turns spaces into "+" and escapes the rest as UTF-8.
        String url = IMAGE_SEARCH + URLEncoder.encode(query, StandardCharsets.UTF_8);
        String html = get(url, HttpResponse.BodyHandlers.ofString());
        if(html == null)
            return urls;
        // The rewritten address is the base URI, so relative src values resolve against the server
        // that was actually asked. absUrl gives "" for a src it can't resolve. The "http" prefix
        // check drops those and data: URIs. contains keeps the first occurrence of each address in
        // page order.
        for(Element img : Jsoup.parse(html, target(url).toString()).select("img[src]"))
        {
            String src = img.absUrl("src");
            if(src.startsWith("http") && !urls.contains(src))
                urls.add(src);
        }
        return urls;
    }

    public static String getFirstUrl(String query)
    {
        List<String> urls = getGooglePicturesUrls(query);
        // Returns an empty string, not null, when the page had no usable image.
        return urls.isEmpty() ? "" : urls.get(0);
    }

    public static boolean downloadGoogleImage(String query, File target)
    {
        String url = getFirstUrl(query);
        // With no address found, no second request is made.
        byte[] image = url.isEmpty() ? null : get(url, HttpResponse.BodyHandlers.ofByteArray());
        if(image == null)
            return false;
        try
        {
            Files.write(target.toPath(), image);
            return true;
        }
        catch (Exception e)
        {
            System.out.println("[NETWORK]: " + e.getMessage() + " " + e.getCause());
            return false;
        }
    }
}
