/*
 * Runs K8STest.main against the mock Kubernetes API from KubernetesApiStandIn, captures what it
 * prints, then reads back the Ingress it stored in namespace dev. A fresh server is started before
 * and destroyed after each test, so the Ingress found can only come from this run of main.
 */
package com.belvefen.kubernetes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvefen.kubernetes.stubs.KubernetesApiStandIn;

import io.fabric8.kubernetes.api.model.ObjectMeta;
import io.fabric8.kubernetes.api.model.networking.v1beta1.Ingress;
import io.fabric8.kubernetes.api.model.networking.v1beta1.IngressBackend;
import io.fabric8.kubernetes.api.model.networking.v1beta1.IngressRule;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class K8STestMainTest {
    private KubernetesMockServer server;

    @Before
    public void startServer() {
        server = KubernetesApiStandIn.start();
    }

    @After
    public void stopServer() {
        server.destroy();
    }

    @Test
    public void mainAppliesTheIngress() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output goes to an autoflushing buffer so the whole printout can be searched.
        // The finally block restores the real stream even when main throws, so later tests still
        // print normally.
        System.setOut(new PrintStream(printed, true));
        try {
            K8STest.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // the Ingress as first created, before main's own patch sets the port again
        assertTrue(printed.toString(), printed.toString().contains("servicePort: 80\n"));
        // The same port must also appear in the object's toString form, where an IntOrString shows
        // its number as IntVal=80.
        assertTrue(printed.toString(), printed.toString().contains("servicePort=IntOrString(IntVal=80,"));

        // A new client on the same server reads the stored object, so these checks see the state
        // after main's last write rather than what it printed.
        Ingress ingress = server.createClient().network().ingress().inNamespace("dev").withName("test-ingress").get();
        ObjectMeta metadata = ingress.getMetadata();
        IngressRule rule = ingress.getSpec().getRules().get(0);
        IngressBackend backend = rule.getHttp().getPaths().get(0).getBackend();
        assertEquals("test-ingress.dev.example", rule.getHost());
        assertEquals("ztj-cpc-dev", backend.getServiceName());
        assertEquals("1024m", metadata.getAnnotations().get("nginx.ingress.kubernetes.io/proxy-body-size"));
        assertEquals("32k", metadata.getAnnotations().get("nginx.ingress.kubernetes.io/proxy-buffer-size"));
        assertEquals("on", metadata.getAnnotations().get("nginx.ingress.kubernetes.io/proxy-buffering"));
        assertEquals("testIngress", metadata.getLabels().get("project"));
        assertEquals("update", metadata.getLabels().get("action"));
    }
}
