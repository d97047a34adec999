/*
 * Implements K8SService over one fabric8 client held in a static field. initK8SClient creates that
 * client and the other two methods use it, so initK8SClient must run first. listPodReady selects
 * pods in namespace env whose app label is env-task for any given task. It maps each pod's first
 * container name to the condition type that getStatus picks. startDeployment scales the deployment
 * env-task of each task to one replica, skipping any the server reports as not found.
 */
package com.belvefen.kubernetes.service.impl;

import com.belvefen.kubernetes.K8STest;
import com.belvefen.kubernetes.service.K8SService;

import io.fabric8.kubernetes.api.model.DoneablePod;
import io.fabric8.kubernetes.api.model.LabelSelector;
import io.fabric8.kubernetes.api.model.LabelSelectorBuilder;
import io.fabric8.kubernetes.api.model.LabelSelectorRequirement;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodCondition;
import io.fabric8.kubernetes.api.model.PodList;
import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.fabric8.kubernetes.api.model.apps.DoneableDeployment;
import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.DefaultKubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.kubernetes.client.Watch;
import io.fabric8.kubernetes.client.dsl.FilterWatchListDeletable;
import io.fabric8.kubernetes.client.dsl.NonNamespaceOperation;
import io.fabric8.kubernetes.client.dsl.PodResource;
import io.fabric8.kubernetes.client.dsl.RollableScalableResource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

public class K8SServiceImpl implements K8SService {
    private final Log log = LogFactory.getLog(getClass());
    /**
     * Static, so every instance shares the client set by the latest initK8SClient call; until then
     * it is null, and the other methods throw NullPointerException.
     */
    private static KubernetesClient client;
    /**
     * Spring injects this because K8SConfig returns the instance as a bean; an instance made with
     * new elsewhere leaves it null.
     */
    @Autowired
    Environment environment;

    @Override
    public void initK8SClient() throws IOException {
        String[] profiles = environment.getActiveProfiles();
        // Only the first active profile is checked. A client configured from the environment is
        // used only when some profile is active and the first one does not contain local. With no
        // active profiles, or a first profile such as local-dev, the classpath kubeconfig
        // k8s/admin.conf is loaded instead.
        if(profiles.length > 0 && profiles[0].indexOf("local")==-1){
            // The no-argument client configures itself from its surroundings, such as a kubeconfig
            // file or an in-cluster service account.
            client = new DefaultKubernetesClient();
        }else{
            Config config = Config.fromKubeconfig(
                    IOUtils.toString(K8STest.class.getClassLoader().getResource("k8s/admin.conf")));
            client = new DefaultKubernetesClient(config);
        }
        // Asking the server for its version makes a request at start-up, so a cluster that cannot
        // be reached fails here rather than on first use.
        log.info("kubernetes version: "+client.getVersion().getGitVersion());
    }


    @Override
    public Map<String,String> listPodReady(String env,List<String> identifyTasks){
        Map<String, String> result = new HashMap<>();
        LabelSelectorRequirement labelSelectorRequirement = new LabelSelectorRequirement();
        labelSelectorRequirement.setKey("app");
        // Example: env dev and tasks [order, pay] give the values [dev-order, dev-pay], matching
        // pods whose app label equals either one.
        labelSelectorRequirement.setOperator("In");
        List<String> s = new ArrayList();
        for (String task : identifyTasks){
            s.add(env+"-"+task);
        }
        labelSelectorRequirement.setValues(s);

        LabelSelector labelSelector = new LabelSelectorBuilder().addToMatchExpressions(labelSelectorRequirement).build();
        log.debug(labelSelectorRequirement.toString());

        NonNamespaceOperation<Pod, PodList, DoneablePod, PodResource<Pod, DoneablePod>> pods =
                client.pods().inNamespace(env);
        FilterWatchListDeletable<Pod, PodList, Boolean, Watch> podListBooleanWatchFilterWatchListDeletable =
                pods.withLabelSelector(labelSelector);
        PodList podList = podListBooleanWatchFilterWatchListDeletable.list();
        Iterator<Pod> iterator = podList.getItems().iterator();
        while(iterator.hasNext()){
            Pod pod = iterator.next();
            // Keyed by the first container's name, so pods whose first containers share a name,
            // such as two replicas of one deployment, leave only the entry of the pod listed last.
            result.put(pod.getSpec().getContainers().get(0).getName(),getStatus(pod.getStatus().getConditions()));
        }
        log.debug(result.toString());
        return result;
    }

    // Returns the type of the furthest condition (by fixed position) whose status is "True";
    // a position that the pod doesn't have yet (a pending pod has fewer than four) is not "True"
    private String getStatus(List<PodCondition> podConditions){
        String result = "";
        // Copies the list so padding never changes the pod's own conditions; padded entries have a
        // null status and so never count as True.
        podConditions = new ArrayList<>(podConditions);
        while(podConditions.size() < 4){
            podConditions.add(new PodCondition());
        }
        String scheduledStatus = podConditions.get(3).getStatus();
        String initializedStatus = podConditions.get(0).getStatus();
        String containersReadyStatus = podConditions.get(2).getStatus();
        String readyStatus = podConditions.get(1).getStatus();

        // The checks run from lowest to highest rank, and each overwrites result, so the last True
        // one wins. With statuses True, False, False, True at positions 0 to 3, position 3 is set
        // first, then overwritten by position 0, and positions 2 and 1 are skipped, giving the
        // type at position 0.
        if("True".equals(scheduledStatus)){
            result = podConditions.get(3).getType();
        }
        if("True".equals(initializedStatus)){
            result = podConditions.get(0).getType();
        }
        if("True".equals(containersReadyStatus)){
            result = podConditions.get(2).getType();
        }
        if("True".equals(readyStatus)){
            result = podConditions.get(1).getType();
        }
        // The result is an empty string when none of the four positions is True.
        return result;
    }

    @Override
    public void startDeployment(String env, List<Object> identifyTasks){
        // Each task must be a String; any other element type fails the cast below with a
        // ClassCastException, which is not caught.
        for (Object task : identifyTasks){
            try{
                RollableScalableResource<Deployment, DoneableDeployment> deploy = client.apps().deployments().inNamespace(env)
                        .withName(env+"-"+(String)task);

                // Sets the replica count to 1 whatever it was before.
                deploy.scale(1);
            }catch (KubernetesClientException e){
                // Only failures whose message contains "not found" are logged and skipped. Any
                // other client error is rethrown and stops the loop, leaving the remaining tasks
                // unscaled.
                if(e.getMessage().indexOf("not found") != -1){
                    log.warn("deployment "+env+"-"+task+" not found, skipped");
                }else{
                    throw e;
                }
            }

        }
    }
}
