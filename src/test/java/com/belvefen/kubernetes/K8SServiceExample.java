package com.belvefen.kubernetes;

import com.belvefen.kubernetes.service.K8SService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The caller's part of a Spring application that uses K8SService.
 * Arguments: profile env task [task ...], for example: local dev web api
 */
public class K8SServiceExample {
    public static void main(String[] args) throws IOException {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getEnvironment().setActiveProfiles(args[0]);
        context.register(K8SConfig.class);
        context.refresh();
        K8SService service = context.getBean(K8SService.class);

        service.initK8SClient();
        // args[0] is the profile and args[1] the env, so tasks start at index 2; fewer than two
        // arguments throws before any call is made.
        List<String> tasks = Arrays.asList(args).subList(2, args.length);
        System.out.println(service.listPodReady(args[1], tasks));
        service.startDeployment(args[1], new ArrayList<Object>(tasks));
        context.close();
    }
}
