/*
 * Turns the update server's JSON reply into an XUpdate UpdateEntity, taking the version,
 * description, download link and force flag from the nested "data" object and checking that
 * version against the installed app's.
 */
package com.prisaza.bitpocket.xupdate;

import com.prisaza.bitpocket.App;
import com.prisaza.bitpocket.utils.Utils;
import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.listener.IUpdateParseCallback;
import com.xuexiang.xupdate.proxy.IUpdateParser;

import org.json.JSONObject;

public class CustomUpdateParser implements IUpdateParser {
    @Override
    public UpdateEntity parseJson(String json) throws Exception {
        // Each getX call throws JSONException when its key is absent or has the wrong type, so a
        // reply missing any field read here fails the whole parse.
        JSONObject root = new JSONObject(json);
        JSONObject data = root.getJSONObject("data");
        int appId = data.getInt("appId");
        String version = data.getString("appVersionName");
        String desc = data.getString("description");
        String pkgUrl = data.getString("downloadPath");
        boolean forceUpdate = data.getBoolean("forceUpdate");
        String time = data.getString("publishDate");
        int status = data.getInt("status");
        String sysVersion = data.getString("sysVersion");

        // 创建UpdateEntity对象
        UpdateEntity entity = new UpdateEntity();
        entity.setVersionName(version);
        // An update is flagged only when compareVersions returns exactly 1 for the server version
        // against the running app's version; any other result leaves hasUpdate false.
        entity.setHasUpdate(Utils.compareVersions(version, Utils.getAppVersion(App.getInstance())) == 1);
        entity.setForce(forceUpdate);
        entity.setUpdateContent(desc);
        entity.setDownloadUrl(pkgUrl);
        return entity;
    }

    @Override
    public void parseJson(String json, IUpdateParseCallback callback) throws Exception {

    }

    /**
     * Returning false tells XUpdate to use the synchronous overload that returns an entity.
     */
    @Override
    public boolean isAsyncParser() {
        return false;
    }
}
