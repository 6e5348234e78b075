/*
 * Holds a storage capacity figure and the amount already used, both boxed integers that stay null
 * until set; fastjson reads and writes the used amount under the JSON key used_size.
 */
package com.nd.sdp.cs.sdk;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 文件模块仓库对象
 */
public class Capacity {
    /**
     * 仓库大小
     */
    private Integer capacity;
    /**
     * 已使用量
     */
    @JSONField(name = "used_size")
    private Integer usedSize;

    public Integer getCapacity() {
        return capacity;
    }

    public void setCapacity(Integer capacity) {
        this.capacity = capacity;
    }

    public Integer getUsedSize() {
        return usedSize;
    }

    public void setUsedSize(Integer usedSize) {
        this.usedSize = usedSize;
    }

}
