/*
 * Registers K8SServiceImpl as the Spring bean behind K8SService, so Spring sets its autowired
 * Environment field.
 */
package com.belvefen.kubernetes;

import com.belvefen.kubernetes.service.K8SService;
import com.belvefen.kubernetes.service.impl.K8SServiceImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class K8SConfig {
    
    @Bean
    public K8SService k8sService() {
        return new K8SServiceImpl();
    }
}
