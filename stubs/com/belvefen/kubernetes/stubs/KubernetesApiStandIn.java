/*
 * Stand-in for the Kubernetes API server, which is not rebuilt here.
 * fabric8's kubernetes-server-mock does the work in CRUD mode: it stores what is POSTed and
 * answers GET, list, PUT and PATCH. This adds only what the project calls and it lacks:
 * GET /version, set-based label selectors (key in (a,b)), answered by merging one
 * equality lookup for each value, and, as the API server does, a Status saying
 * `<resource> "<name>" not found` with a 404. It starts empty; objects go in through the API.
 */
package com.belvefen.kubernetes.stubs;

import io.fabric8.kubernetes.api.model.StatusBuilder;
import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.kubernetes.client.utils.Serialization;
import io.fabric8.mockwebserver.Context;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

public class KubernetesApiStandIn extends KubernetesCrudDispatcher {
    /** The port of the server in src/main/resources/k8s/admin.conf. */
    public static final int PORT = 8080;
    private static final Pattern SET_BASED = Pattern.compile("([^\\s,!]+)\\s+in\\s+\\(([^)]*)\\)");

    private final Map<String, String> version = new HashMap<>();

    public KubernetesApiStandIn() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        version.put("major", "1");
        version.put("minor", "19");
        version.put("gitVersion", "v1.19.0-standin");
        version.put("buildDate", format.format(new Date()));
        version.put("platform", System.getProperty("os.name") + "/" + System.getProperty("os.arch"));
    }

    public static KubernetesMockServer start() {
        KubernetesMockServer server = new KubernetesMockServer(new Context(), new MockWebServer(),
                new HashMap<>(), new KubernetesApiStandIn(), false);
        server.init(InetAddress.getLoopbackAddress(), PORT);
        return server;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Kubernetes API stand-in listening on http://localhost:" + PORT);
        Thread.currentThread().join();
    }

    @Override
    public MockResponse handleGet(String path) {
        if (path.equals("/version")) {
            return new MockResponse().setResponseCode(200).setBody(Serialization.asJson(version));
        }
        HttpUrl url = HttpUrl.parse("http://localhost" + path);
        String selector = url.queryParameter("labelSelector");
        Matcher in = SET_BASED.matcher(selector == null ? "" : selector);
        if (!in.find()) {
            MockResponse response = super.handleGet(path);
            if (response.getStatus().contains(" 404 ")) {
                List<String> segments = url.pathSegments();
                response.setBody(Serialization.asJson(new StatusBuilder().withStatus("Failure").withReason("NotFound").withCode(404)
                        .withMessage(segments.get(segments.size() - 2) + " \"" + segments.get(segments.size() - 1) + "\" not found").build()));
            }
            return response;
        }
        Map<String, Object> list = null;
        List<Object> items = new ArrayList<>();
        for (String value : in.group(2).split(",")) {
            String equality = selector.substring(0, in.start()) + in.group(1) + "=" + value.trim()
                    + selector.substring(in.end());
            HttpUrl lookup = url.newBuilder().setQueryParameter("labelSelector", equality).build();
            MockResponse response = handleGet(lookup.encodedPath() + "?" + lookup.encodedQuery());
            list = Serialization.unmarshal(response.getBody().readUtf8(), Map.class);
            items.addAll((List<Object>) list.get("items"));
        }
        list.put("items", items);
        return new MockResponse().setResponseCode(200).setBody(Serialization.asJson(list));
    }
}
