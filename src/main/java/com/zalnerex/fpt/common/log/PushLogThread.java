/*
 * Worker loop that takes queued log maps from UserLogUtil.queue, posts them over HTTP, and puts
 * failed maps back on the queue for another try.
 */
package com.zalnerex.fpt.common.log;

import com.zalnerex.fpt.common.http.HttpUtil;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 从队列中取出日志并推送到日志收集接口，失败时重新入队，最多重试3次
 */
class PushLogThread implements Runnable {
    
    private static final Logger log = Logger.getLogger(PushLogThread.class);
 
	@Override
	public void run() {
		while (true) {
            Map<String, String> map = null;
            int count = 0;
            String url = null;
		    try {
                // take blocks until a map is available, so an idle thread waits instead of
                // spinning.
                map = UserLogUtil.queue.take();
                url = map.get("url");
                if (StringUtils.isBlank(url)) {
                    log.warn(new StringBuilder("本条log日志信息不完整，不推送日志，本条日志信息是：").append(map).toString());
                    continue;
                }
                // The url and count bookkeeping keys are removed so only log fields are posted;
                // the catch block restores them for a requeue.
                map.remove("url");
                count = (map.get("count")==null?0:Integer.parseInt(map.get("count")));
                map.remove("count");
                count++;
                HttpUtil.execute(url, map);
                log.info("日志推送成功");
            } catch (Exception e) {
                // Trace: the first try leaves count 1, the second 2 and the third 3, after which
                // count<3 is false, so a map is posted at most three times. A retry goes to the
                // tail of the queue, behind newer logs.
                if (count<3) {
                    map.put("url", url);
                    map.put("count", count+"");
                    try {
                        UserLogUtil.queue.put(map);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
                log.error(new StringBuilder("本条日志推送出错：").append(map).toString());
                e.printStackTrace();
            }
		}
	}
}
