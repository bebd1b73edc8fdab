/*
 * Accepts user business log lines, formats them into a map with keys log1, log2 and so on plus the
 * target url, and queues that map for the five PushLogThread workers to post. The queue and
 * workers are static and start when the class is first loaded. Callers only enqueue, so delivery
 * happens later on the worker threads and its failures never reach the caller.
 */
package com.zalnerex.fpt.common.log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class UserLogUtil {

    private static final Logger log = Logger.getLogger(UserLogUtil.class);

    /**
     * Holds at most 50000 maps; when it is full, put in pushLog blocks the caller instead of
     * dropping the log.
     */
    static final BlockingQueue<Map<String, String>> queue = 
    		new ArrayBlockingQueue<Map<String, String>>(50000);

    private static final int threadCount = 5;

    /**
     * Each pool thread runs an endless worker loop, so all five threads stay busy for the life of
     * the class.
     */
    private static ExecutorService service = Executors.newFixedThreadPool(threadCount);

    static {
        log.info("线程池初始化，共需要初始化"+threadCount+"个线程");
        for (int i = 0; i < threadCount; i++) {
            service.execute(new PushLogThread());
        }
        log.info("线程池初始化完成！！！！！");
    }

    /**
     * 
     * @param url  日志收集系统发日志接口
     * @param ywdm 业务代码
     * @param logs 日志信息
     * @exception Exception
     */
    public static void pushLog(String url, String ywdm, String[] logs) throws Exception {
        // Invalid arguments throw to the caller, unlike delivery failures, which are only logged
        // by the workers.
        if (StringUtils.isBlank(url)||StringUtils.isBlank(ywdm)||logs==null||logs.length==0) {
            throw new Exception("参数错误");
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put("url", url);

        // A single business code always produces exactly one entry, under key log1.
        map.put("log1", buildLog(ywdm, logs));
        
        queue.put(map);
    }
    
    
    /**
     * 
     * @param url  日志收集系统发日志接口 
     * @param list 日志集合
     * @throws Exception
     */
    public static void pushLog(String url, List<Map<String, String[]>> list) throws Exception {
        if (StringUtils.isBlank(url) || list==null || list.size()==0) {
            throw new Exception("参数错误");
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put("url", url);

        int i=0;
        // Each entry of each list element writes under its own key "log"+i, starting at log1.
        for (Map<String, String[]> temp : list) {
            if(map==null){
                throw new Exception("参数错误");
            }
            Set<Map.Entry<String, String[]>> keys = temp.entrySet();
            if (keys==null) {
                throw new Exception("参数错误");
            }
            Iterator<Map.Entry<String, String[]>> iterator = keys.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String[]> entry = iterator.next();
                i++;
                // Trace: a list holding one map with codes A and B and another with code C gives
                // log1 and log2 for A and B in that map's iteration order, then log3 for C. An
                // inner map with no entries adds nothing, so a map holding only url can still be
                // queued.
                map.put("log"+i, buildLog(entry.getKey(), entry.getValue()));
            }
        }
        
        queue.put(map);
    }

    /////////////////////////////////////////////////////////////
    //////////////////private methods////////////////////////////
    /////////////////////////////////////////////////////////////
    private static String buildLog(String ywdm, String[] logs) {
        // Example: code A01 with fields x, an empty string and a\tb becomes UserBusinessLog==>A01,
        // x, 0 and ab joined by tabs; stripping tabs from each value keeps the separators
        // unambiguous.
        StringBuilder log = new StringBuilder("UserBusinessLog==>");
        log.append(replaceSpecialChar(ywdm));
        for (String s : logs) {
            log.append("\t").append(replaceSpecialChar(s));
        }

        return log.toString();
    }

    private static String replaceSpecialChar(String str) {
        // Blank values, null included, become the placeholder 0, which is also why a null element
        // in logs does not throw.
        if (StringUtils.isBlank(str)) {
            return "0";
        }
        // Removes tabs and line breaks so each entry stays on one line; \r\n is removed before \n,
        // and a lone \r is kept.
        return str.replace("\t", "").replace("\r\n", "").replace("\n", "");
    }
}
