/*
 * Backs a settings form for a remote service connection whose six values are stored as key/value
 * rows in eafc_global_params. When a new page opens, the rows are copied into the form. The client
 * secret and encrypt key are kept raw in the page cache, and only masked copies are shown;
 * propertyChanged keeps that split when either field is edited. Toolbar clicks read the real
 * secrets from the page cache and validate them with getErrorTips. Depending on the button, they
 * rewrite all rows, rewrite just the status row while enabling or disabling the fields, or send a
 * signed token request to test the URL and proxy.
 */
package kd.eafc.syset.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.syset.EafcInvsmAwsConstant;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.HttpClientUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * 配置属性：
 * <p>
 * eafc_aws_url 星瀚开收票接口调用地址
 * eafc_proxy 代理服务
 * eafc_clientid 用户id
 * eafc_clientsecret 秘密秘钥
 * eafc_encryptkey 用户密文秘钥
 * eafc_aws_status 状态 停用/启用
 *
 */
public class AwsClientFormPlugin extends AbstractFormPlugin {



    /**
     * Keys this form owns. Save deletes every row whose key is in this list before inserting new
     * ones, and the same list is handed to ConfigHelper.removeCache after each save.
     */
    private static final List<String> KEY_LIST = Stream
        .of("eafc_aws_url", "eafc_proxy", "eafc_clientid", "eafc_clientsecret", "eafc_encryptkey", "eafc_aws_status")
        .collect(Collectors.toList());

    @Override
    public void registerListener(EventObject e) {
        // Without this registration, itemClick would receive no clicks from the eafc_toolbarap
        // toolbar buttons.
        this.addItemClickListeners("eafc_toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // An empty filter array loads every row of eafc_global_params, not just the six keys. Rows
        // whose key matches no control on the form are skipped below.
        DynamicObject[] collection =
            BusinessDataServiceHelper.load("eafc_global_params", "eafc_configkey,eafc_configvalue", new QFilter[] {});
        IPageCache page = getPageCache();
        getModel().beginInit();
        for (DynamicObject conifg : collection) {
            String key = conifg.getString("eafc_configkey");
            String value = conifg.getString("eafc_configvalue");
            // A stored url row with a null value gets a default test address. A url key absent
            // from the table gets nothing here.
            if(value==null && "eafc_aws_url".equals(key)){
                getModel().setValue("eafc_aws_url","https://api-dev.piaozone.com/test");
            }
            Control control = this.getControl(key);
            if (control != null && value!=null) {
                // The two secrets are cached raw in the page cache and displayed masked, so later
                // reads for save and test must come from the cache, not the model. A 12-character
                // secret is shown as its first 4 and last 4 characters around "****".
                if("eafc_clientsecret".equals(key) || "eafc_encryptkey".equals(key)){
                    page.put(key, value);
                    getModel().setValue(key, mask(value));
                }else{
                    getModel().setValue(key, value);
                }
            }
        }
        getModel().endInit();

        // The help label is four numbered lines joined together. Parts 1, 3 and 4 go through
        // ResManager for localization, while the part 2 template does not.
        String part1 = ResManager.loadKDString("1、未启用配置，档案系统将默认取星瀚开收票的归档数据\n", "AwsClientFormPlugin_0", "eafc-syset");
        String part2 = String.format("2、url%1$s：https://api.piaozone.com，%2$s：https://api-dev.piaozone.com/test，%3$s\n", "正式环境", "测试环境",
            "如果使用代理跳转根据实际情况配置");
        String part3 = String.format("3、%s：xxx.xxx.xxx.xxx:port\n", ResManager.loadKDString("如果有host代理，配置代理ip和端口，如", "AwsClientFormPlugin_1", "eafc-syset"));
        String part4 = String.format(
            ResManager.loadKDString(
                "4、Clenit Id 、Clenit Secret、EncryptKey可从金蝶发票云产品授权信息邮件中获取（任意一条授权信息即可）；如未收到授权邮件或其它疑问请联系发票云实施团队。%s",
                "AwsClientFormPlugin_2", "eafc-syset"),
            "\n");
        String tips = part1 + part2 + part3 + part4;
        Label label = this.getControl("eafc_labelap");
        label.setText(tips);
        String awsStatus = (String)getModel().getValue("eafc_aws_status");
        // The stored status decides whether the fields start editable: the STOP value locks them,
        // and any other value unlocks them.
        if(awsStatus.equals(EafcInvsmAwsConstant.AwsStatus.STOP.getValue())){
            enable(false);
        }else{
            enable(true);
        }

    }
    private void enable(Boolean isActive){
        MainEntityType entityType = getModel().getDataEntityType();
        // Walks every property of the form's main entity and toggles the view field with the same
        // name, so all fields are locked or unlocked together.
        for (IDataEntityProperty property : entityType.getProperties()) {
            this.getView().setEnable(isActive, property.getName());
        }
    }

    /**
     * Dispatches on the toolbar item key. A key matching none of the four buttons does nothing.
     */
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        IPageCache page = getPageCache();
        if ("eafc_save".equals(key)) {
            String url = (String)getModel().getValue("eafc_aws_url");
            String proxy = (String)getModel().getValue("eafc_proxy");
            String clientId = (String)getModel().getValue("eafc_clientid");
            String status = (String)getModel().getValue("eafc_aws_status");

            // Secrets come from the page cache because the model holds only the masked display
            // text.
            String clientsecret = page.get("eafc_clientsecret");
            String encryptkey = page.get("eafc_encryptkey");

            // 校验配置
            String notice = getErrorTips(url, proxy, clientId, clientsecret, encryptkey);
            if (StringUtils.isNotEmpty(notice)) {
                this.getView().showErrorNotification(notice);
                return;
            }

            // Existing rows for all six keys are deleted first, then replaced. When the proxy is
            // empty no proxy row is written, so any previously stored proxy is removed.
            QFilter filter = new QFilter("eafc_configkey", "in", KEY_LIST);
            DeleteServiceHelper.delete("eafc_global_params", new QFilter[] {filter});
            List<DynamicObject> list = new ArrayList<>(8);
            list.add(createDynamicObject("eafc_aws_url", url));
            if (StringUtil.isNotEmpty(proxy)) {
                list.add(createDynamicObject("eafc_proxy", proxy));
            }
            list.add(createDynamicObject("eafc_clientid", clientId));
            list.add(createDynamicObject("eafc_clientsecret", clientsecret));
            list.add(createDynamicObject("eafc_encryptkey", encryptkey));
            list.add(createDynamicObject("eafc_aws_status", status));
            save(list);
        } else if ("eafc_test".equals(key)) {
            String url = (String)getModel().getValue("eafc_aws_url");
            String proxy = (String)getModel().getValue("eafc_proxy");
            if (StringUtil.isNotEmpty(proxy)) {
                // A proxy needs a host:port separator. Only the proxy is checked here, not the id
                // or secret.
                int lastIndex = proxy.trim().lastIndexOf(':');
                // Only the presence of a colon is checked, so "host:" passes here even though
                // getErrorTips rejects it.
                if (lastIndex == -1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("代理配置格式错误", "AwsClientFormPlugin_3", "eafc-syset"));
                    return;
                }
            }
            String clientId = (String)getModel().getValue("eafc_clientid");
            String clientsecret = page.get("eafc_clientsecret");
            this.getAccessToken(url, proxy, clientId, clientsecret);
        }else if ("eafc_active".equals(key)) {
            String url = (String)getModel().getValue("eafc_aws_url");
            String proxy = (String)getModel().getValue("eafc_proxy");
            String clientId = (String)getModel().getValue("eafc_clientid");

            String clientsecret = page.get("eafc_clientsecret");
            String encryptkey = page.get("eafc_encryptkey");

            String notice = getErrorTips(url, proxy, clientId, clientsecret, encryptkey);
            if (StringUtils.isNotEmpty(notice)) {
                this.getView().showErrorNotification(notice);
                return;
            }

            // Activation revalidates the full configuration but rewrites only the status row, so
            // edits to other fields are not persisted by this button.
            QFilter filter = new QFilter("eafc_configkey", "=","eafc_aws_status");
            DeleteServiceHelper.delete("eafc_global_params", new QFilter[] {filter});
            List<DynamicObject> list = new ArrayList<>(1);
            list.add(createDynamicObject("eafc_aws_status", EafcInvsmAwsConstant.AwsStatus.ACTIVE.getValue()));
            save(list);
            // The model is updated after the save so the form shows the new status without
            // reloading, then every field is unlocked.
            getModel().setValue("eafc_aws_status",EafcInvsmAwsConstant.AwsStatus.ACTIVE.getValue());
            enable(true);
        }else if ("eafc_stop".equals(key)) {
            String url = (String)getModel().getValue("eafc_aws_url");
            String proxy = (String)getModel().getValue("eafc_proxy");
            String clientId = (String)getModel().getValue("eafc_clientid");

            String clientsecret = page.get("eafc_clientsecret");
            String encryptkey = page.get("eafc_encryptkey");

            String notice = getErrorTips(url, proxy, clientId, clientsecret, encryptkey);
            if (StringUtils.isNotEmpty(notice)) {
                this.getView().showErrorNotification(notice);
                return;
            }

            // Stopping mirrors activation with the STOP value, then locks every field.
            QFilter filter = new QFilter("eafc_configkey", "=","eafc_aws_status");
            DeleteServiceHelper.delete("eafc_global_params", new QFilter[] {filter});
            List<DynamicObject> list = new ArrayList<>(1);
            list.add(createDynamicObject("eafc_aws_status", EafcInvsmAwsConstant.AwsStatus.STOP.getValue()));
            save(list);
            getModel().setValue("eafc_aws_status",EafcInvsmAwsConstant.AwsStatus.STOP.getValue());
            enable(false);
        }
    }

    /**
     * Checks run in a fixed order and return the first failure's message. An empty string means
     * the configuration is valid; the proxy is optional and checked only when present.
     */
    private String getErrorTips(String url, String proxy, String clientId, String clientsecret, String encryptkey) {
        if (StringUtil.isEmpty(url)) {
            return ResManager.loadKDString("url不能为空", "AwsClientFormPlugin_8", "eafc-syset");
        }
        if (StringUtil.isEmpty(clientId)) {
            return ResManager.loadKDString("Client id不能为空", "AwsClientFormPlugin_9", "eafc-syset");
        }
        if (StringUtil.isEmpty(clientsecret)) {
            return ResManager.loadKDString("Client Secret不能为空", "AwsClientFormPlugin_10", "eafc-syset");
        }
        if (StringUtil.isEmpty(encryptkey)) {
            return ResManager.loadKDString("Encrypt Key不能为空", "AwsClientFormPlugin_11", "eafc-syset");
        }
        if (StringUtil.isNotEmpty(proxy)) {
            String[] values = proxy.trim().split(":");
            if (values.length < 2) {
                return ResManager.loadKDString("代理配置格式错误", "AwsClientFormPlugin_3", "eafc-syset");
            }
        }
        return "";
    }

    private void save(List<DynamicObject> list) {
        // An empty list saves nothing and shows no success message.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        SaveServiceHelper.save(list.toArray(new DynamicObject[] {}));
        // All six keys are passed to ConfigHelper.removeCache, even when only the status row
        // changed.
        ConfigHelper.removeCache(KEY_LIST);
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "AwsClientFormPlugin_4", "eafc-syset"));
    }

    private DynamicObject createDynamicObject(String key, String value) {
        // Each call builds a new unsaved row; it is persisted only in save.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_global_params");
        dynamicObject.set("eafc_configkey", key);
        dynamicObject.set("eafc_configvalue", value);
        return dynamicObject;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the two secret fields are intercepted, and only the first entry of the change set
        // is read. A null new value leaves the cache untouched.
        if ("eafc_clientsecret".equals(name) || "eafc_encryptkey".equals(name)) {
            ChangeData[] changeData = e.getChangeSet();
            ChangeData data = changeData[0];
            Object newData = data.getNewValue();
            if (newData != null) {
                String val = newData.toString();
                IPageCache page = getPageCache();
                // A typed value over 4 characters is cached raw and the field is replaced with its
                // masked form. If the masked text comes back through this handler, it contains
                // "**" and matches neither branch, so the cache keeps the raw value. A typed value
                // over 4 characters that itself contains "**" is not cached, and the earlier
                // cached value stays.
                if (val.length() > 4 && val.indexOf("**") < 0) {
                    page.put(name, val);
                    getModel().setValue(name, mask(val));
                } else if (val.length() <= 4) {
                    page.put(name, newData.toString());
                }
            }
        }
    }

    public void getAccessToken(String baseurl, String proxy, String clientId, String clientSecret) {
        JSONObject param = new JSONObject();
        // The signature is the lowercase hex MD5 of clientId, clientSecret and the millisecond
        // timestamp concatenated with no separator. The same timestamp string is sent in the body.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String sign = DigestUtils.md5Hex(clientId + clientSecret + timestamp);
        String url = baseurl + "/base/oauth/token";
        param.put("client_id", clientId);
        param.put("sign", sign);
        param.put("timestamp", timestamp);
        HttpClient client = HttpClientUtil.getHttpClient(proxy);
        HttpPost post = new HttpPost(url);
        CloseableHttpResponse response = null;
        String rs = null;
        try {
            post.setHeader("Content-Type", "application/json");
            post.setHeader("Accept", "application/json");
            StringEntity httpEntity = new StringEntity(param.toJSONString(), "UTF-8");
            post.setEntity(httpEntity);
            response = (CloseableHttpResponse)client.execute(post);
            int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                rs = EntityUtils.toString(entity, "UTF-8");
                EntityUtils.consume(entity);
            }
            // Status 200 or 500 shows the success message. Any other status, or any exception
            // while building or sending the request, shows the failure message.
            if (statusCode == 200 || statusCode == 500) {
                this.getView().showMessage(String.format(ResManager.loadKDString("连接成功。", "AwsClientFormPlugin_5", "eafc-syset"), url, statusCode, rs));
            } else {
                this.getView().showMessage(ResManager.loadKDString("连接失败。", "AwsClientFormPlugin_6", "eafc-syset"));
            }
        } catch (Exception e) {
            this.getView().showMessage(ResManager.loadKDString("连接失败。", "AwsClientFormPlugin_6", "eafc-syset"));
        } finally {
            // Cleanup closes the response, then aborts and releases the request, each in its own
            // try so a failure in one does not skip the other or replace the message already
            // shown.
            try {
                if (response != null) {
                    response.close();
                }
            } catch (IOException e) {
                // ignore
            }
            try {
                post.abort();
                post.releaseConnection();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Non-strings and strings of 4 or fewer characters come back unchanged. Otherwise avg is
     * length/3 capped at 4, and the regex keeps avg characters at each end and replaces the
     * middle, of length minus 2·avg, with exactly four asterisks. For example, "abcdefghij" (10)
     * gives avg 3 and "abc****hij", and "abcde" (5) gives avg 1 and "a****e".
     */
    public static Object mask(Object value) {
        if (value instanceof String) {
            String str = (String)value;
            int length = str.length();
            if (length > 4) {
                int avg = length / 3;
                if (avg > 4) {
                    avg = 4;
                }
                if (avg > 0) {
                    return str.replaceAll("(.{" + avg + "}).{" + (str.length() - avg * 2) + "}(.{" + avg + "})", "$1****$2");
                }
            }
        }
        return value;
    }
}
