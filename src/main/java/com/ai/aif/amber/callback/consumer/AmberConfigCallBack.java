/*
 * On a configuration change, stops the running message consumers, loads the new configuration from
 * the supplied stream, then starts them again through MfServiceStartup; it does nothing unless
 * this process has been marked as a consumer.
 */
package com.ai.aif.amber.callback.consumer;

import com.ai.aif.amber.anno.AmberUpdate;
import com.ai.aif.amber.core.intf.IAmbUpListener;
import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.consumer.MfServiceStartup;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AmberUpdate("{message.key}")
public class AmberConfigCallBack implements IAmbUpListener {

    private static final Logger log = LoggerFactory.getLogger(AmberConfigCallBack.class);

    public void reload(InputStream inputstream) {
       
        if(ContainerModel.isConsumer()){
            try {
                log.error("配置文件发生修改和动态生效操作，开始停止消费者订阅......");
                // Shutdown also empties the subscription registry, so the resubscribe done by main
                // below is not rejected as overlapping.
                MfServiceStartup.shutdown();
                log.error("消费者订阅停止成功,开始更新配置");
                ContainerModel.getInstance().updateConfig(inputstream);

            } catch (MsgFrameException e) {
                log.error("消费者停止失败", e);
            }
            log.error("配置更新成功，开始重启消费者");
            MfServiceStartup.main();
            log.error("消费者订阅重启成功");
        }
    }
}
