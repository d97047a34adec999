/*
 * Drives the fabric8 Kubernetes client by hand against the cluster described by the classpath
 * kubeconfig k8s/admin.conf. main builds the client through initClient, which hands it to the
 * ingress routine. That routine turns an Ingress built in memory into YAML, applies it with
 * createOrReplace, then reads it back by name and patches it. The other private routines list pods
 * by label selector, list namespaces, and read or scale deployments, each with fixed namespaces
 * and names. The class holds no fields, and every routine that talks to the cluster takes the
 * client as its argument.
 */
package com.belvefen.kubernetes;

import io.fabric8.kubernetes.api.model.DoneablePod;
import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.api.model.IntOrString;
import io.fabric8.kubernetes.api.model.LabelSelector;
import io.fabric8.kubernetes.api.model.LabelSelectorBuilder;
import io.fabric8.kubernetes.api.model.LabelSelectorRequirement;
import io.fabric8.kubernetes.api.model.Namespace;
import io.fabric8.kubernetes.api.model.NamespaceList;
import io.fabric8.kubernetes.api.model.ObjectMeta;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodList;
import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.fabric8.kubernetes.api.model.apps.DeploymentList;
import io.fabric8.kubernetes.api.model.apps.DoneableDeployment;
import io.fabric8.kubernetes.api.model.networking.v1beta1.DoneableIngress;
import io.fabric8.kubernetes.api.model.networking.v1beta1.HTTPIngressPath;
import io.fabric8.kubernetes.api.model.networking.v1beta1.HTTPIngressRuleValue;
import io.fabric8.kubernetes.api.model.networking.v1beta1.Ingress;
import io.fabric8.kubernetes.api.model.networking.v1beta1.IngressBackend;
import io.fabric8.kubernetes.api.model.networking.v1beta1.IngressRule;
import io.fabric8.kubernetes.api.model.networking.v1beta1.IngressSpec;
import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.DefaultKubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.Watch;
import io.fabric8.kubernetes.client.dsl.FilterWatchListDeletable;
import io.fabric8.kubernetes.client.dsl.MixedOperation;
import io.fabric8.kubernetes.client.dsl.NonNamespaceOperation;
import io.fabric8.kubernetes.client.dsl.PodResource;
import io.fabric8.kubernetes.client.dsl.Resource;
import io.fabric8.kubernetes.client.dsl.RollableScalableResource;
import io.fabric8.kubernetes.client.utils.Serialization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.Tag;

public class K8STest {
    /**
     * Exceptions thrown by initClient are not caught here and end the program.
     */
    public static void main(String[] args) throws IOException, URISyntaxException {
        K8STest k8STest = new K8STest();
        k8STest.initClient();
    }

    public void initClient() throws URISyntaxException, IOException {
        // The kubeconfig is read as text from the classpath resource k8s/admin.conf, so that file
        // must be on the classpath at run time.
        Config config = Config.fromKubeconfig(
                IOUtils.toString(K8STest.class.getClassLoader().getResource("k8s/admin.conf")));
        KubernetesClient client = new DefaultKubernetesClient(config);
        ingress(client);
    }

    private void ingress(KubernetesClient client) throws IOException {
        // YAML output options: an explicit '---' start marker, long scalars kept on one line, and
        // nested maps written in indented block form rather than inline braces.
        DumperOptions options = new DumperOptions();
        options.setExplicitStart(true);
        options.setSplitLines(false);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Yaml yaml = new Yaml(options);

        // Jackson first turns the Ingress into a plain Map, so SnakeYAML writes ordinary mappings
        // instead of a Java class tag. Tag.MAP marks the root as a map, and the null style leaves
        // scalar quoting to the dumper options.
        String ingressStr = yaml.dumpAs(Serialization.jsonMapper().convertValue(createIngress(), Map.class),Tag.MAP,null);
        System.out.println(ingressStr);

        // getBytes uses the platform default charset. client.load parses the YAML stream back into
        // resource objects, and createOrReplace applies each one and returns the applied
        // resources.
        InputStream stream = new ByteArrayInputStream(ingressStr.getBytes());
        List<HasMetadata> resources = client.load(stream).createOrReplace();
        // Only the first returned resource is inspected, and only if it is an Ingress; an empty
        // list prints nothing.
        if(!resources.isEmpty()){
            HasMetadata resource = resources.get(0);
            if(resource instanceof Ingress){
                Ingress ingress1 = (Ingress) resource;
                System.out.println(ingress1);
            }
        }

        // Handle on the same Ingress that createIngress names: namespace dev, name test-ingress.
        Resource<Ingress, DoneableIngress> ing = client.network().ingress().inNamespace("dev").withName("test-ingress");
        // get returns null when the Ingress does not exist, so the chain below depends on the
        // apply above having succeeded.
        Ingress ing2 = ing.get();
        // Assumes at least one rule with an http block and at least one path; get(0) throws
        // IndexOutOfBoundsException on an empty list.
        List<HTTPIngressPath> paths = ing2.getSpec().getRules().get(0).getHttp().getPaths();
        IngressBackend backend = paths.get(0).getBackend();
        backend.setServiceName("ztj-cpc-dev2");
        Map<String, String> annotations = ing2.getMetadata().getAnnotations();
        annotations.put("kubernetes.io/ingress.class","nginx");

        // Patches the stored test-ingress with a freshly built Ingress from createIngress.
        ing.patch(createIngress());

    }

    /**
     * Builds the Ingress test-ingress in namespace dev with two labels, three nginx proxy
     * annotations and ingress class nginx. Its single rule sends path / on host
     * test-ingress.dev.example to port 80 of service ztj-cpc-dev.
     */
    private Ingress createIngress(){
        Ingress ingress = new Ingress();
        ObjectMeta metadata = new ObjectMeta();
        // Raw maps, which setLabels and setAnnotations accept through an unchecked conversion.
        Map labs = new HashMap<>();
        labs.put("project","testIngress");
        labs.put("action","update");
        metadata.setLabels(labs);
        metadata.setNamespace("dev");
        metadata.setName("test-ingress");
        Map annotations = new HashMap();
        annotations.put("nginx.ingress.kubernetes.io/proxy-body-size","1024m");
        annotations.put("nginx.ingress.kubernetes.io/proxy-buffer-size","32k");
        annotations.put("nginx.ingress.kubernetes.io/proxy-buffering","on");
        metadata.setAnnotations(annotations);
        ingress.setMetadata(metadata);

        IngressSpec spec = new IngressSpec();
        spec.setIngressClassName("nginx");
        // The rule is added into the list the spec already returns rather than set with a setter,
        // so the rule added below lands in this spec.
        List<IngressRule> rules = spec.getRules();

        IngressRule rule = new IngressRule();
        rule.setHost("test-ingress.dev.example");

        HTTPIngressPath path1 = new HTTPIngressPath();
        path1.setPath("/");
        IngressBackend backend = new IngressBackend();
        backend.setServiceName("ztj-cpc-dev");
        // IntOrString(80) makes the port a number; a string argument would name a port instead.
        backend.setServicePort(new IntOrString(80));

        path1.setBackend(backend);

        HTTPIngressRuleValue rv = new HTTPIngressRuleValue();
        // As with the rules, the path is added into the list that rv returns.
        rv.getPaths().add(path1);

        rule.setHttp(rv);

        rules.add(rule);
        ingress.setSpec(spec);

        return ingress;
    }

    /**
     * Scales deployment nginx in my-preview to zero replicas; false means the call returns without
     * waiting for the pods to go away.
     */
    private void scaleDeploy(KubernetesClient client){
        client.apps().deployments().inNamespace("my-preview").withName("nginx").scale(0,false);
    }

    private void listPod(KubernetesClient client) {
        // The requirement matches pods whose app label is In either of the two listed values.
        LabelSelectorRequirement labelSelectorRequirement = new LabelSelectorRequirement();
        labelSelectorRequirement.setKey("app");
        labelSelectorRequirement.setOperator("In");
        List<String> s = new ArrayList();
        s.add("codingplatform");
        s.add("preview-codingplatform-devops");
        labelSelectorRequirement.setValues(s);

        LabelSelector labelSelector = new LabelSelector();
        List<LabelSelectorRequirement> labelSelectorRequirements = new ArrayList();
        labelSelectorRequirements.add(labelSelectorRequirement);
        labelSelector.setMatchExpressions(labelSelectorRequirements);

        // The builder yields a selector with the same single match expression, and it is this
        // selector that the query below uses.
        labelSelector = new LabelSelectorBuilder().addToMatchExpressions(labelSelectorRequirement).build();

        // The pod query is limited to namespace preview; list() fetches the matching pods in one
        // call.
        NonNamespaceOperation<Pod, PodList, DoneablePod, PodResource<Pod, DoneablePod>> pods =
                client.pods().inNamespace("preview");
        FilterWatchListDeletable<Pod, PodList, Boolean, Watch> podListBooleanWatchFilterWatchListDeletable =
                pods.withLabelSelector(labelSelector);
        PodList podList = podListBooleanWatchFilterWatchListDeletable.list();

        System.out.println(labelSelector.toString());
        System.out.println("list size ="+podList.getItems().size());
        Iterator<Pod> iterator = podList.getItems().iterator();
        while(iterator.hasNext()){
            Pod pod = iterator.next();
            System.out.print(pod.getMetadata().getName());
            // Prints the status of the second pod condition only when there are at least two,
            // which keeps get(1) in range.
            System.out.print(" "+(pod.getStatus().getConditions().size() > 1 ? pod.getStatus().getConditions().get(1).getStatus() : ""));
            // Restart count of the first container, or blank when the pod reports no container
            // statuses.
            System.out.print(" "+(pod.getStatus().getContainerStatuses().isEmpty() ? "" : pod.getStatus().getContainerStatuses().get(0).getRestartCount()));
            System.out.println("");
        }
    }

    private void listNamespaces(KubernetesClient client) {
        // Lists namespaces across the cluster and prints each name on its own line.
        NamespaceList nses = client.namespaces().list();
        List<Namespace> nsItems = nses.getItems();
        Namespace ns = null;
        for(int i=0;i<nsItems.size();i++){
            ns = nsItems.get(i);
            System.out.println(ns.getMetadata().getName());
        }
    }

    private void listDeploy(KubernetesClient client) {
        RollableScalableResource<Deployment, DoneableDeployment> devDeployment = client.apps().deployments()
                .inNamespace("dev")
                .withName("dev-previewtest-a");

        System.out.println(devDeployment.getLog());
        // get() fetches the deployment and returns null if it is missing, which would fail on
        // getMetadata.
        System.out.print(devDeployment.get().getMetadata().getName());
        System.out.print(" "+devDeployment.isReady());
        // Printing this value has a side effect: scale(2) sets the deployment to two replicas and
        // returns the resulting Deployment, which is what gets printed.
        System.out.print(" "+devDeployment.scale(2));
        System.out.println("");
    }

    private void scale(KubernetesClient client) {
        MixedOperation<Deployment, DeploymentList, DoneableDeployment, RollableScalableResource<Deployment, DoneableDeployment>> deployments =
                client.apps().deployments();
        deployments.inNamespace("dev");


    }
}
