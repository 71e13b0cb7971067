package com.leocardz.link.preview.library;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the leocardz link preview library (not served here): fetches a page over HTTP on a
 * background thread, following redirects, and reads its title, description and images from the
 * Open Graph / Twitter meta tags, falling back to the title tag, the description meta tag and the
 * page's img tags. An image address gives the image itself.
 */
public class TextCrawler {

    private static final int TIMEOUT_MS = 15000;
    private static final int MAX_REDIRECTS = 5;
    /**
     * Only the start of a page is read; its head, where the meta tags are, comes first.
     */
    private static final int MAX_BYTES = 512 * 1024;
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";

    private static final ExecutorService FETCHER = Executors.newCachedThreadPool();

    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://.*");
    private static final Pattern SKIPPED = Pattern.compile(
            "<!--.*?-->|<script\\b.*?</script\\s*>|<style\\b.*?</style\\s*>|<noscript\\b.*?</noscript\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern META = Pattern.compile("<meta\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern LINK = Pattern.compile("<link\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern IMG = Pattern.compile("<img\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern TITLE = Pattern.compile("<title\\b[^>]*>(.*?)</title\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "([a-zA-Z_:][-a-zA-Z0-9_:.]*)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");
    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    private static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*[\"']?([-\\w.:]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

    /**
     * Tells callback.onPre at once, then fetches url (http:// is assumed when it has no scheme)
     * and tells callback.onPos on the main thread with at most imageQuantity images.
     */
    public void makePreview(LinkPreviewCallback callback, String url, int imageQuantity) {
        callback.onPre();
        Handler main = new Handler(Looper.getMainLooper());
        FETCHER.execute(() -> {
            SourceContent content = new SourceContent();
            content.setUrl(url);
            boolean answered = crawl(content, url, imageQuantity);
            main.post(() -> callback.onPos(content, !answered));
        });
    }

    /**
     * Fills content from the page at url. False when no server answered.
     */
    private static boolean crawl(SourceContent content, String url, int imageQuantity) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }
        String address = url.trim();
        if (!SCHEME.matcher(address).matches()) {
            address = "http://" + address;
        }
        HttpURLConnection connection = null;
        try {
            int redirects = 0;
            while (true) {
                URL current = new URL(address);
                String protocol = current.getProtocol();
                if (!"http".equals(protocol) && !"https".equals(protocol)) {
                    return false;
                }
                connection = (HttpURLConnection) current.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,image/*;q=0.9,*/*;q=0.8");
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                    // Redirects between http and https are followed here, which
                    // HttpURLConnection does not do by itself.
                    address = new URL(current, location).toString();
                    connection.disconnect();
                    connection = null;
                    redirects++;
                    continue;
                }
                content.setFinalUrl(address);
                content.setCannonicalUrl(current.getHost());
                if (code < 200 || code >= 300) {
                    return true;
                }
                String type = connection.getContentType();
                type = type == null ? "" : type.toLowerCase(Locale.ROOT);
                if (type.startsWith("image/")) {
                    if (imageQuantity > 0) {
                        content.getImages().add(address);
                    }
                    content.setSuccess(true);
                } else if (type.isEmpty() || type.contains("html")) {
                    byte[] body = readStart(connection.getInputStream());
                    readPage(content, decode(body, type), current, imageQuantity);
                    content.setSuccess(true);
                }
                return true;
            }
        } catch (IOException | IllegalArgumentException e) {
            return content.getFinalUrl().length() > 0;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static byte[] readStart(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while (out.size() < MAX_BYTES && (read = in.read(buffer, 0, Math.min(buffer.length, MAX_BYTES - out.size()))) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * The charset of the Content-Type header, else of the page's own meta tag, else UTF-8.
     */
    private static String decode(byte[] body, String contentType) {
        Matcher header = CHARSET.matcher(contentType);
        String name = null;
        if (header.find()) {
            name = header.group(1);
        } else {
            String head = new String(body, 0, Math.min(body.length, 4096), StandardCharsets.ISO_8859_1);
            Matcher meta = Pattern.compile("<meta\\b[^>]*" + CHARSET.pattern(), Pattern.CASE_INSENSITIVE).matcher(head);
            if (meta.find()) {
                name = meta.group(1);
            }
        }
        Charset charset = StandardCharsets.UTF_8;
        if (name != null) {
            try {
                charset = Charset.forName(name);
            } catch (IllegalArgumentException e) {
                // Unknown charsets are read as UTF-8.
            }
        }
        return new String(body, charset);
    }

    private static void readPage(SourceContent content, String html, URL base, int imageQuantity) {
        html = SKIPPED.matcher(html).replaceAll(" ");

        // Meta tags by property or name, lower case; the first of each wins.
        Map<String, String> metas = new HashMap<>();
        Matcher meta = META.matcher(html);
        while (meta.find()) {
            Map<String, String> attributes = attributes(meta.group(1));
            String key = attributes.containsKey("property") ? attributes.get("property") : attributes.get("name");
            String value = attributes.get("content");
            if (key != null && value != null && !metas.containsKey(key.toLowerCase(Locale.ROOT))) {
                metas.put(key.toLowerCase(Locale.ROOT), value);
            }
        }

        String title = first(metas, "og:title", "twitter:title");
        if (title.isEmpty()) {
            Matcher tag = TITLE.matcher(html);
            if (tag.find()) {
                title = text(unescape(TAG.matcher(tag.group(1)).replaceAll(" ")));
            }
        }
        content.setTitle(title);
        content.setDescription(first(metas, "og:description", "twitter:description", "description"));

        if (imageQuantity <= 0) {
            return;
        }
        Set<String> images = new LinkedHashSet<>();
        addImage(images, base, metas.get("og:image"));
        addImage(images, base, metas.get("og:image:url"));
        addImage(images, base, metas.get("og:image:secure_url"));
        addImage(images, base, metas.get("twitter:image"));
        addImage(images, base, metas.get("twitter:image:src"));
        Matcher link = LINK.matcher(html);
        while (link.find()) {
            Map<String, String> attributes = attributes(link.group(1));
            if ("image_src".equalsIgnoreCase(attributes.get("rel"))) {
                addImage(images, base, attributes.get("href"));
            }
        }
        Matcher img = IMG.matcher(html);
        while (images.size() < imageQuantity && img.find()) {
            addImage(images, base, attributes(img.group(1)).get("src"));
        }
        for (String image : images) {
            if (content.getImages().size() == imageQuantity) {
                break;
            }
            content.getImages().add(image);
        }
    }

    /**
     * Attribute names in lower case, values with entities decoded; the first of each name wins.
     */
    private static Map<String, String> attributes(String tagBody) {
        Map<String, String> attributes = new HashMap<>();
        Matcher attribute = ATTRIBUTE.matcher(tagBody);
        while (attribute.find()) {
            String name = attribute.group(1).toLowerCase(Locale.ROOT);
            String value = attribute.group(2) != null ? attribute.group(2)
                    : attribute.group(3) != null ? attribute.group(3) : attribute.group(4);
            if (!attributes.containsKey(name)) {
                attributes.put(name, unescape(value));
            }
        }
        return attributes;
    }

    private static String first(Map<String, String> metas, String... keys) {
        for (String key : keys) {
            String value = metas.get(key);
            if (value != null) {
                String text = text(value);
                if (!text.isEmpty()) {
                    return text;
                }
            }
        }
        return "";
    }

    /**
     * Runs of white space made one space.
     */
    private static String text(String raw) {
        return raw.replaceAll("[\\s\\u00a0]+", " ").trim();
    }

    /**
     * Keeps src, made absolute against base, when it is an http(s) address.
     */
    private static void addImage(Set<String> images, URL base, String src) {
        if (src == null || src.trim().isEmpty()) {
            return;
        }
        try {
            URL image = new URL(base, src.trim());
            if ("http".equals(image.getProtocol()) || "https".equals(image.getProtocol())) {
                images.add(image.toString());
            }
        } catch (MalformedURLException e) {
            // Not an address; skipped.
        }
    }

    private static String unescape(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        Matcher entity = ENTITY.matcher(s);
        StringBuffer out = new StringBuffer();
        while (entity.find()) {
            String name = entity.group(1);
            String replacement;
            if (name.startsWith("#x") || name.startsWith("#X")) {
                replacement = codePoint(name.substring(2), 16);
            } else if (name.startsWith("#")) {
                replacement = codePoint(name.substring(1), 10);
            } else {
                switch (name) {
                    case "amp": replacement = "&"; break;
                    case "lt": replacement = "<"; break;
                    case "gt": replacement = ">"; break;
                    case "quot": replacement = "\""; break;
                    case "apos": replacement = "'"; break;
                    case "nbsp": replacement = "\u00a0"; break;
                    default:
                        // Other named entities are left to Android's HTML reader, which knows
                        // them all; an unknown one comes back as written.
                        replacement = Html.fromHtml(entity.group(), Html.FROM_HTML_MODE_LEGACY).toString();
                        break;
                }
            }
            entity.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        entity.appendTail(out);
        return out.toString();
    }

    private static String codePoint(String digits, int radix) {
        try {
            int code = Integer.parseInt(digits, radix);
            if (Character.isValidCodePoint(code)) {
                return new String(Character.toChars(code));
            }
        } catch (NumberFormatException e) {
            // Too long to be a code point; kept as written below.
        }
        return "&#" + (radix == 16 ? "x" : "") + digits + ";";
    }
}
