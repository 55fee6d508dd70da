package lab.mars.m2m.nami.core.cluster.remote;

/*
    远程异步操作[创建Agent、迁移Agent、删除Agent]
 */
public interface RemoteOperation {
}
