/*
 * Manages two recognition-service connection settings, one for invoices and one for bank receipts,
 * stored as key/value rows in eafc_global_params under the keys in INVOICE_KEY_LIST and
 * BANK_KEY_LIST. When a new form opens, the stored rows are loaded into the model. The four secret
 * keys are also kept in the page cache and shown masked, and propertyChanged keeps that cache in
 * step with user edits. Saving checks and rewrites each group in turn, reading secrets from the
 * page cache and all other fields from the model. The toolbar test button checks the bank settings
 * and posts a signed token request to the configured URL, reporting the outcome in a message.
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.syset.FpyRecognitionConfigConstant;
import kd.eafc.common.util.HttpClientUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.syset.utils.UrlValidateUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class RecognitionClientFormPlugin extends AbstractFormPlugin {

    /**
     * Each entry is both a field key on this form and the eafc_configkey of its stored row, so the
     * two must stay identical.
     */
    private static final List<String> INVOICE_KEY_LIST = Stream.of("fpy_status_inv"
            , "fpy_type_inv"
            , "fpy_url_inv"
            , "fpy_proxy_inv"
            , "fpy_clientid_inv"
            , "fpy_clientsecret_inv"
            , "fpy_encryptkey_inv"
    ).collect(Collectors.toList());

    /**
     * The bank-receipt counterpart of INVOICE_KEY_LIST, with the same seven settings under a _bank
     * suffix.
     */
    private static final List<String> BANK_KEY_LIST = Stream.of("fpy_status_bank"
            , "fpy_type_bank"
            , "fpy_url_bank"
            , "fpy_proxy_bank"
            , "fpy_clientid_bank"
            , "fpy_clientsecret_bank"
            , "fpy_encryptkey_bank"
    ).collect(Collectors.toList());

    @Override
    public void registerListener(EventObject e) {
        // Only the fpy_toolbarap toolbar is listened to; itemClick reacts to its fpy_test item.
        this.addItemClickListeners(new String[]{"fpy_toolbarap"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        List<String> allKeyList = new ArrayList<>();
        allKeyList.addAll(INVOICE_KEY_LIST);
        allKeyList.addAll(BANK_KEY_LIST);
        // One query fetches the rows of both groups; a key with no stored row leaves its field at
        // the form default.
        QFilter filter = new QFilter("eafc_configkey", "in", allKeyList);
        DynamicObject[] collection = BusinessDataServiceHelper.load("eafc_global_params", "eafc_configkey,"
                + "eafc_configvalue", new QFilter[]{filter});
        IPageCache page = this.getPageCache();
        getModel().beginInit();
        // Rows whose key has no control on the form, or whose value is empty, are skipped. Keys
        // are matched by exact string, so the four secret keys below must match the lists.
        for (DynamicObject conifg : collection) {
            String key = conifg.getString("eafc_configkey");
            String value = conifg.getString("eafc_configvalue");
            Control control = this.getControl(key);
            if (null != control && StringUtil.isNotEmpty(value)) {
                if ("fpy_clientsecret_bank".equals(key)
                        || "fpy_encryptkey_bank".equals(key)
                        || "fpy_clientsecret_inv".equals(key)
                        || "fpy_encryptkey_inv".equals(key)) {
                    // Secrets also go into the page cache, because saving and testing read them
                    // from there and not from the model, which shows them masked.
                    page.put(key, value);
                    getModel().setValue(key, AwsClientFormPlugin.mask(value));
                } else {
                    getModel().setValue(key, value);
                }
            }
        }
        getModel().endInit();
        // 配置提示说明
        String urlTip = String.format("1、url%1$s：https://api.piaozone.com，%2$s：https://api-sit.piaozone.com/test，%3$s\n", "正式环境", "测试环境", "如果使用代理跳转根据实际情况配置");
        String proxyTip = String.format("2、%s：xxx.xxx.xxx.xxx:port\n", ResManager.loadKDString("如果有host代理，配置代理ip和端口，如", "RecognitionClientFormPlugin_0", "eafc-syset", new Object[0]));
        String authTip = String.format(ResManager.loadKDString("3、Clenit Id 、Clenit Secret、EncryptKey可从金蝶发票云产品授权信息邮件中获取（任意一条授权信息即可）；如未收到授权邮件或其它疑问请联系发票云实施团队。%s",
                "RecognitionClientFormPlugin_1", "eafc-syset", new Object[0]), "\n");
        // The three numbered hints are joined in order, each ending with a line break, and shown
        // in the fpy_labelap label.
        String tips = urlTip + proxyTip + authTip;
        Label label = this.getControl("fpy_labelap");
        label.setText(tips);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        IPageCache page = this.getPageCache();
        String operateKey = event.getOperateKey();
        // Invoice settings are saved before bank settings. If the invoice check fails, nothing is
        // written. If only the bank check fails, the invoice rows have already been replaced.
        // Success is reported only when both pass.
        if ("fpy_save".equals(operateKey)) {
            // 发票识别配置
            String invNotice = saveInvoiceConfig(page);
            if (StringUtils.isNotEmpty(invNotice)) {
                getView().showErrorNotification(invNotice);
                return;
            }
            // 银行回单识别智能文档提取配置
            String bankNotice = saveBankConfig(page);
            if (StringUtils.isNotEmpty(bankNotice)) {
                getView().showErrorNotification(bankNotice);
                return;
            }
            getView().showSuccessNotification(ResManager.loadKDString("操作成功", "RecognitionClientFormPlugin_2", "eafc-syset", new Object[0]));
        }
    }

    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        IPageCache page = this.getPageCache();
        // The test uses the bank settings as currently entered, not the saved rows. It needs the
        // secrets in the page cache, which afterCreateNewData or propertyChanged put there.
        if ("fpy_test".equals(key)) {
            Boolean status = (Boolean) getModel().getValue("fpy_status_bank");
            String type = (String) getModel().getValue("fpy_type_bank");
            String url = (String) getModel().getValue("fpy_url_bank");
            String proxy = (String) getModel().getValue("fpy_proxy_bank");
            String clientId = (String) getModel().getValue("fpy_clientid_bank");
            String clientsecret = page.get("fpy_clientsecret_bank");
            String encryptkey = page.get("fpy_encryptkey_bank");
            // The test runs only when the bank channel is enabled and its type is not VAR_1.
            if (!status || type.equals(FpyRecognitionConfigConstant.FpyTypeBank.VAR_1.getValue())) {
                getView().showErrorNotification(ResManager.loadKDString("通道请选择：发票云智能文档提取【回单】", "RecognitionClientFormPlugin_3", "eafc-syset", new Object[0]));
                return;
            }
            String notice = getErrorTips(url, proxy, clientId, clientsecret, encryptkey);

            if (StringUtils.isNotEmpty(notice)) {
                this.getView().showErrorNotification(notice);
                return;
            }
            // Required fields and the proxy format are checked first. The URL must then pass
            // UrlValidateUtil against the bank_url_white list before any request is sent.
            boolean validUrl = UrlValidateUtil.validateUrl(url, "bank_url_white");
            if (!validUrl) {
                this.getView().showErrorNotification(ResManager.loadKDString("无效的请求地址！", "RecognitionClientFormPlugin_4", "eafc-syset", new Object[0]));
                return;
            }
            getAccessToken(url, proxy, clientId, clientsecret);
        }
    }

    /**
     * Returns the first validation message, or an empty string once the bank rows have been
     * rewritten.
     */
    public String saveBankConfig(IPageCache page) {
        Boolean status = (Boolean) getModel().getValue("fpy_status_bank");
        String type = (String) getModel().getValue("fpy_type_bank");
        String url = (String) getModel().getValue("fpy_url_bank");
        String proxy = (String) getModel().getValue("fpy_proxy_bank");
        String clientId = (String) getModel().getValue("fpy_clientid_bank");
        String clientsecret = page.get("fpy_clientsecret_bank");
        String encryptkey = page.get("fpy_encryptkey_bank");
        String notice = "";

        // Fields are validated only for an enabled channel of type VAR_2; a disabled channel or
        // any other type is saved as entered, without checks.
        if (status && type.equals(FpyRecognitionConfigConstant.FpyTypeBank.VAR_2.getValue())) {
            notice = getErrorTips(url, proxy, clientId, clientsecret, encryptkey);
        }

        if (StringUtils.isNotEmpty(notice)) {
            return notice;
        }
        // Every stored bank row is deleted before the new ones are written, so a field left empty
        // ends up with no row at all rather than an empty value.
        QFilter filter = new QFilter("eafc_configkey", "in", BANK_KEY_LIST);
        DeleteServiceHelper.delete("eafc_global_params", new QFilter[]{filter});
        this.save(this.getSaveParam(BANK_KEY_LIST, page));
        return "";
    }

    /**
     * Same flow as saveBankConfig for the invoice keys, with FpyTypeInv.VAR_2 as the type that
     * needs validation.
     */
    public String saveInvoiceConfig(IPageCache page) {
        Boolean status = (Boolean) getModel().getValue("fpy_status_inv");
        String type = (String) getModel().getValue("fpy_type_inv");
        String url = (String) getModel().getValue("fpy_url_inv");
        String proxy = (String) getModel().getValue("fpy_proxy_inv");
        String clientId = (String) getModel().getValue("fpy_clientid_inv");
        String clientsecret = page.get("fpy_clientsecret_inv");
        String encryptkey = page.get("fpy_encryptkey_inv");

        String notice = "";
        if (status && type.equals(FpyRecognitionConfigConstant.FpyTypeInv.VAR_2.getValue())) {
            notice = getErrorTips(url, proxy, clientId, clientsecret, encryptkey);
        }

        if (StringUtils.isNotEmpty(notice)) {
            return notice;
        }
        QFilter filter = new QFilter("eafc_configkey", "in", INVOICE_KEY_LIST);
        DeleteServiceHelper.delete("eafc_global_params", new QFilter[]{filter});
        this.save(this.getSaveParam(INVOICE_KEY_LIST, page));
        return "";
    }

    /**
     * Builds new eafc_global_params rows for the given keys; the capacity of 8 covers the seven
     * keys in each list.
     */
    public List<DynamicObject> getSaveParam(List<String> keyList, IPageCache page) {
        List<DynamicObject> list = new ArrayList<>(8);
        Object value;
        for (String key : keyList) {
            // Secret keys are read from the page cache because the model holds only their masked
            // display text. Matching is by substring, so any key containing clientsecret or
            // encryptkey is treated this way.
            if (key.contains("clientsecret") || key.contains("encryptkey")) {
                value = page.get(key);
            } else {
                value = getModel().getValue(key);
            }
            // Non-string values are stored via toString, so a status of false is saved as "false"
            // and kept, while null or empty values produce no row.
            String valueStr = value == null ? "" : value.toString();
            if (StringUtil.isNotEmpty(valueStr)) {
                list.add(createDynamicObject(key, valueStr));
            }
        }
        return list;
    }


    /**
     * Returns the message for the first failed check, in the order url, client id, client secret,
     * encrypt key, proxy, or an empty string when all pass. The proxy is optional.
     */
    private String getErrorTips(String url, String proxy, String clientId, String clientsecret, String encryptkey) {
        if (StringUtil.isEmpty(url)) {
            return ResManager.loadKDString("url不能为空", "RecognitionClientFormPlugin_8", "eafc-syset", new Object[0]);
        }
        if (StringUtil.isEmpty(clientId)) {
            return ResManager.loadKDString("Client id不能为空", "RecognitionClientFormPlugin_9", "eafc-syset", new Object[0]);
        }
        if (StringUtil.isEmpty(clientsecret)) {
            return ResManager.loadKDString("Client Secret不能为空", "RecognitionClientFormPlugin_10", "eafc-syset", new Object[0]);
        }
        if (StringUtil.isEmpty(encryptkey)) {
            return ResManager.loadKDString("Encrypt Key不能为空", "RecognitionClientFormPlugin_11", "eafc-syset", new Object[0]);
        }
        if (StringUtil.isNotEmpty(proxy)) {
            // A proxy must split on ":" into at least two parts. For example, "host:8080" gives
            // ["host", "8080"] and passes, while "host" gives one part and is rejected.
            String[] values = proxy.trim().split(":");
            if (values.length < 2) {
                return ResManager.loadKDString("代理配置格式错误", "RecognitionClientFormPlugin_12", "eafc-syset", new Object[0]);
            }
        }
        return "";
    }

    private void save(List<DynamicObject> list) {
        // An empty list skips the save call, which happens when every field in the group is empty.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
    }

    private DynamicObject createDynamicObject(String key, String value) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_global_params");
        dynamicObject.set("eafc_configkey", key);
        dynamicObject.set("eafc_configvalue", value);
        return dynamicObject;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only secret fields are handled here, and only the first entry of the change set is read.
        if (name.contains("clientsecret") || name.contains("encryptkey")) {
            ChangeData[] changeData = e.getChangeSet();
            ChangeData data = changeData[0];
            Object newData = data.getNewValue();
            if (null != newData) {
                String val = newData.toString();
                IPageCache page = this.getPageCache();
                // Text longer than four characters is cached only if it has no "**"; otherwise the
                // cached value stays unchanged. Text of four characters or fewer is cached as is.
                if (val.length() > 4 && !val.contains("**")) {
                    page.put(name, val);
                    getModel().setValue(name, val);
                } else if (val.length() <= 4) {
                    page.put(name, newData.toString());
                }
            }
        }


    }
    /**
     * Posts client_id, a sign and a millisecond timestamp as JSON to baseurl plus
     * /base/oauth/token, through the proxy if one is given, and shows the outcome in a message.
     */
    public void getAccessToken(String baseurl,String proxy,String clientId,String clientSecret) {
        JSONObject param = new JSONObject();
        String timestamp = String.valueOf(System.currentTimeMillis());
        // The sign is the lowercase hex MD5 of clientId, clientSecret and timestamp joined with no
        // separators, so the secret itself is not put in the request body.
        String sign = DigestUtils.md5Hex(clientId + clientSecret + timestamp);
        String url  = baseurl+"/base/oauth/token";
        param.put("client_id", clientId);
        param.put("sign", sign);
        param.put("timestamp", timestamp);

        HttpClient client = HttpClientUtil.getHttpClient(proxy);
        HttpPost post = new HttpPost(url);
        CloseableHttpResponse response = null;
        int statusCode;
        HttpEntity entity;
        String responseBody = null;
        try {
            post.setHeader("Content-Type", "application/json");
            post.setHeader("Accept", "application/json");
            StringEntity httpEntity = new StringEntity(param.toJSONString(), "UTF-8");
            post.setEntity(httpEntity);
            response = (CloseableHttpResponse) client.execute(post);
            statusCode = response.getStatusLine().getStatusCode();
            entity = response.getEntity();
            if (entity != null) {
                responseBody = EntityUtils.toString(entity, "UTF-8");
                EntityUtils.consume(entity);
            }

            // Status 200 and status 500 both count as a successful connection; any other status,
            // or any exception below, is reported as failure.
            if (statusCode != 200 && statusCode != 500) {
                getView().showMessage(ResManager.loadKDString("连接失败。", "RecognitionClientFormPlugin_6", "eafc-syset", new Object[0]));
            } else {
                getView().showMessage(String.format(ResManager.loadKDString("连接成功。", "RecognitionClientFormPlugin_5", "eafc-syset", new Object[0]), url, statusCode, responseBody));
            }
        } catch (Exception e) {
            getView().showMessage(ResManager.loadKDString("连接失败。", "RecognitionClientFormPlugin_6", "eafc-syset", new Object[0]));
        } finally {
            // The response and the request are released in finally whatever the outcome. Close
            // errors are ignored so they cannot replace the message already shown.
            if (response != null) {
                try {
                    response.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
            try {
                post.abort();
                post.releaseConnection();
            } catch (Exception ex) {
                // ignore
            }
        }

    }
}
