package com.belvefen.kubernetes.service;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Tasks are named without the environment; implementations combine them with env.
 */
public interface K8SService {
    /**
     * 初始化k8s 的客户端
     */
    void initK8SClient() throws IOException;

    /**
     * 列出环境下目标任务的pod
     *
     * 目标任务为由目标任务名称组成的列表，如果是单任务，则是单任务的名称。
     *
     * @param env   环境
     * @param identifyTasks   服务application
     * @return 容器名称到 pod 状态的映射
     */
    Map<String,String> listPodReady(String env, List<String> identifyTasks);

    /**
     * 启动deployment
     * @param env 环境
     * @param identifyTasks 目标任务
     */
    void startDeployment(String env, List<Object> identifyTasks);
}
