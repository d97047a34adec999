/*
 * Tests the K8SService bean built from K8SConfig against a mock Kubernetes API on a fixed port.
 * Each test seeds pods or deployments through a direct client, then builds the service for a
 * profile, which also runs initK8SClient. It then checks the service's answer or the stored
 * replica count. The local profile reaches the server on localhost, while the prod test points the
 * service at the server through the kubernetes.master system property, set before service is
 * called.
 */
package com.belvefen.kubernetes.service.impl;

import static org.junit.Assert.assertEquals;

import com.belvefen.kubernetes.K8SConfig;
import com.belvefen.kubernetes.service.K8SService;
import com.belvefen.kubernetes.stubs.KubernetesApiStandIn;

import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodBuilder;
import io.fabric8.kubernetes.api.model.PodCondition;
import io.fabric8.kubernetes.api.model.apps.DeploymentBuilder;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class K8SServiceImplTest {
    private KubernetesMockServer server;
    private KubernetesClient client;
    private AnnotationConfigApplicationContext context;

    @Before
    public void startServer() {
        server = KubernetesApiStandIn.start();
        client = server.createClient();
    }

    @After
    public void stopServer() {
        // This clears the property set by the prod-profile test, so later tests in the same JVM
        // use the local setup again. context is non-null here because every test calls service.
        System.clearProperty("kubernetes.master");
        context.close();
        server.destroy();
    }

    private K8SService service(String profile) throws Exception {
        // The context is kept in the field so stopServer can close it. Profiles must be active
        // before refresh, since Spring chooses profile-specific beans during refresh.
        context = new AnnotationConfigApplicationContext();
        context.getEnvironment().setActiveProfiles(profile);
        context.register(K8SConfig.class);
        context.refresh();
        K8SService service = context.getBean(K8SService.class);
        service.initK8SClient();
        return service;
    }

    /** A pod of app env-task whose conditions stand in kubelet order, True where named. */
    private void pod(String namespace, String app, String container, String... trueTypes) {
        List<PodCondition> conditions = new ArrayList<>();
        // Conditions follow this fixed order, each True only if named. For example, Initialized
        // and PodScheduled give True, False, False, True, and no names give four False conditions.
        for (String type : new String[]{"Initialized", "Ready", "ContainersReady", "PodScheduled"}) {
            conditions.add(new PodCondition(null, null, null, null, Arrays.asList(trueTypes).contains(type) ? "True" : "False", type));
        }
        pod(namespace, app, container, conditions);
    }

    private void pod(String namespace, String app, String container, List<PodCondition> conditions) {
        // The pod is named container-1 and labelled app=app, for example dev-web. Its single
        // container is named after the task, and that task name is the key the tests expect in
        // listPodReady's result.
        Pod pod = new PodBuilder().withNewMetadata().withName(container + "-1").withNamespace(namespace)
                .addToLabels("app", app).endMetadata()
                .withNewSpec().addNewContainer().withName(container).endContainer().endSpec()
                .withNewStatus().withConditions(conditions).endStatus().build();
        client.pods().inNamespace(namespace).create(pod);
    }

    private void deployment(String name) {
        client.apps().deployments().inNamespace("dev").create(new DeploymentBuilder()
                .withNewMetadata().withName(name).withNamespace("dev").endMetadata()
                .withNewSpec().withReplicas(0).endSpec().build());
    }

    private int replicas(String name) {
        return client.apps().deployments().inNamespace("dev").withName(name).get().getSpec().getReplicas();
    }

    private void assertVersionAskedOf(String host) throws InterruptedException {
        // takeRequest returns the oldest recorded request, so this check holds only while nothing
        // has called the server before service runs initK8SClient.
        RecordedRequest request = server.takeRequest();
        assertEquals("/version", request.getPath());
        assertEquals(host + ":" + KubernetesApiStandIn.PORT, request.getHeader("Host"));
    }

    @Test
    public void initK8SClientLocalUsesAdminConf() throws Exception {
        service("local");
        assertVersionAskedOf("localhost");
    }

    @Test
    public void initK8SClientOtherProfileUsesKubernetesMaster() throws Exception {
        System.setProperty("kubernetes.master", "http://127.0.0.1:" + KubernetesApiStandIn.PORT);
        service("prod");
        assertVersionAskedOf("127.0.0.1");
    }

    @Test
    public void listPodReady() throws Exception {
        pod("dev", "dev-web", "web", "Initialized", "Ready", "ContainersReady", "PodScheduled");
        assertEquals(map("web", "Ready"), service("local").listPodReady("dev", Arrays.asList("web")));
    }

    @Test
    public void listPodReadyTakesFurthestTrueCondition() throws Exception {
        pod("dev", "dev-api", "api", "Initialized", "PodScheduled");
        pod("dev", "dev-job", "job");
        pod("dev", "dev-pending", "pending", Arrays.asList(new PodCondition(null, null, null, null, "True", "PodScheduled")));
        // Keys are task names. job, with all four conditions False, maps to an empty string.
        // pending, whose only condition is a True PodScheduled, maps to PodScheduled.
        assertEquals(map("api", "Initialized", "job", "", "pending", "PodScheduled"),
                service("local").listPodReady("dev", Arrays.asList("api", "job", "pending")));
    }

    @Test
    public void listPodReadyLeavesOutOtherTasksAndNamespaces() throws Exception {
        pod("dev", "dev-web", "web", "Initialized", "Ready", "ContainersReady", "PodScheduled");
        pod("dev", "dev-other", "other", "Initialized", "Ready", "ContainersReady", "PodScheduled");
        // This pod has the same app label but lives in namespace test, so it must not appear in
        // the dev result. other is in dev but was not asked for.
        pod("test", "dev-web", "web-test", "Initialized", "Ready", "ContainersReady", "PodScheduled");
        assertEquals(map("web", "Ready"), service("local").listPodReady("dev", Arrays.asList("web")));
    }

    @Test
    public void startDeployment() throws Exception {
        deployment("dev-web");
        // deployment created dev-web with 0 replicas, so a count of 1 afterwards shows that
        // startDeployment changed it.
        service("local").startDeployment("dev", Arrays.asList((Object) "web"));
        assertEquals(1, replicas("dev-web"));
    }

    @Test
    public void startDeploymentSkipsMissingDeployment() throws Exception {
        deployment("dev-web");
        deployment("dev-api");
        // missing sits between two existing deployments, so api reaching 1 shows that an absent
        // deployment does not stop the ones after it.
        service("local").startDeployment("dev", Arrays.asList((Object) "web", "missing", "api"));
        assertEquals(1, replicas("dev-web"));
        assertEquals(1, replicas("dev-api"));
    }

    @Test(expected = KubernetesClientException.class)
    public void startDeploymentFailsWhenTheApiFails() throws Exception {
        deployment("dev-web");
        K8SService service = service("local");
        // The server is destroyed after initK8SClient has already succeeded, so the next API call
        // fails, and the test expects a KubernetesClientException.
        server.destroy();
        service.startDeployment("dev", Arrays.asList((Object) "web"));
    }

    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        // Arguments alternate key and value. An odd count throws at the last key, and no arguments
        // give an empty map.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
