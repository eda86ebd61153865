/*
 * Upload reply adding one string field, the location of the uploaded file.
 */
package com.valnofen.usermodule.business.net.obj;

public class NetUploadFile extends NetBase {
    //上传后文件的地址
    private String url;

    public String getUrl() {
        return url;
    }
}
