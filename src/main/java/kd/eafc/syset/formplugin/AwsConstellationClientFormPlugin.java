/*
 * Edits the receive-side (inv) and issue-side (iss) invoice cloud connection settings, which are
 * stored as key/value rows in eafc_global_params and read back through ConfigHelper.
 * afterCreateNewData copies the stored values into the model and the page cache. propertyChanged
 * keeps field enablement and visibility in step with the two status checkboxes and the two channel
 * radio groups. The toolbar test buttons call the remote endpoints to check a connection. The
 * eafc_save operation deletes and rewrites every affected key inside one new transaction. Secrets
 * are read from the page cache rather than the model, so getInvParamValue and getIssParamValue
 * must run before the fields they fill are used.
 */
package kd.eafc.syset.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.syset.EafcInvsmAwsConstant;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.EafcUtil;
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

/**
 * 收票云星链参数配置
 */
public class AwsConstellationClientFormPlugin extends AbstractFormPlugin {
    /**
     * Receive-side field keys. propertyChanged and afterCreateNewData enable or disable them
     * together when eafc_inv_status changes, and loadPage walks them to fill the model. For four
     * of these keys loadPage reads a differently named shared config key.
     */
    public static final List<String> INV_KEY_Params =
            Stream.of("eafc_inv_url", "eafc_inv_proxy", "eafc_inv_clientid", "eafc_inv_clientsecret",
                    "eafc_inv_encryptkey", "eafc_inv_phonenum", "eafc_inv_aws","eafc_inv_inner", "eafc_inv_outer",
                    "eafc_inv_phonenum", "eafc_inv_appid", "eafc_inv_appsecret","eafc_aws_inv_url",
                    "eafc_inv_accountid", "eafc_inv_tenantid","eafc_rim_attachment").collect(Collectors.toList());
    /**
     * Issue-side field keys, enabled or disabled together with eafc_iss_status. Unlike the receive
     * side, loadPage copies each stored value under the same key name.
     */
    public static final List<String> ISS_KEY_Params =
            Stream.of("eafc_iss_url", "eafc_iss_proxy", "eafc_iss_clientid", "eafc_iss_clientsecret",
                    "eafc_iss_encryptkey", "eafc_iss_aws", "eafc_iss_outer","eafc_iss_phonenum", "eafc_iss_appid",
                    "eafc_iss_appsecret","eafc_iss_accountid","eafc_iss_tenantid","eafc_aws_iss_url",
                    "eafc_iss_ginv_bynumcode"
                    ).collect(Collectors.toList());
    private static final Log log = LogFactory.getLog(AwsConstellationClientFormPlugin.class);

    /**
     * 开收票相关参数
     */
    private String issUrl;// 开票云地址
    private String invUrl;// 收票云地址
    private String issProxy;// 开票云proxy
    private String invProxy;// 收票云proxy
    private String issClientId;// 开票云clientId
    private String invClientId;// 收票云clientId
    private String issClientSecret;// 开票云clientsecret
    private String invClientSecret;// 收票云clientsecret
    private String issEncryptKey;// 开票云EncryptKey
    private String issGinvByNumCode;//开票云GinvByNumCode
    private String invEncryptKey;// 收票云EncryptKey
    private String invPhoneNum;// 收票云用户
    private String issPhoneNum;// 开票云用户
    /**
     * Issue channel radio value, written by both propertyChanged and getIssParamValue. The code
     * compares it against "issAws" and "issOuter".
     */
    private String issChannel;// 开票云-收票云对接通道
    /**
     * Receive channel radio value, compared against "invAws", "invInner" and "invOuter" in this
     * class.
     */
    private String invChannel;
    /**
     * Boxed checkbox value filled by getInvParamValue. afterDoOperation and itemClick branch on
     * it, so it is only valid after that method has run.
     */
    private Boolean InvConfigStatus;//收票配置启用状态
    private Boolean IssConfigStatus;// 开票配置启用状态
    private String issAppId;
    private String issAppSecret;
    private String invAppId;
    private String invAppSecret;
    private String invAccountId;
    private String invTenantId;
    private String issAccountId;
    private String issTenantId;

    /**
     * Radio value that selects the aws channel. changeFiledByChannel compares the same text as a
     * literal, so both places must change together.
     */
    private static final String INV_AWS = "invAws";
    private static final String ISS_AWS = "issAws";
    private String awsIssUrl;// aws开票云地址
    private String awsInvUrl;// aws收票云地址


    private Map<String, String> encyptMap;
    // 下面是access token相关的系统级配置，当前写死
    private static final String USER_TYPE = "Mobile";
    private static final String LANGUAGE = "zh_CN";

    /**
     * Action id that links the modal picker opened in click to the handling in closedCallBack.
     */
    private static final String CLOSE_BACK_BIZ_ARCHIVE = "CLOSE_BACK_BIZ_ARCHIVE";
    /**
     * Each pair maps an entry grid column to the JSON key it is stored under in
     * eafc_inv_relbusconfig. Both afterCreateNewData and afterDoOperation walk these pairs, so a
     * new column needs only a new pair here. With two grid rows, the stored JSON looks like
     * {"num":[a,b],"name":[..],"val":[..],"type":[..]}.
     */
    private static final String[][] REL_BUSNUM_ARR = {
            {"eafc_entry_busnum", "num"},
            {"eafc_entry_name", "name"},
            {"eafc_entry_value", "val"},
            {"eafc_entry_type", "type"},
    };

    /**
     * Routes toolbar clicks on fpy_toolbarap to itemClick, and clicks on the eafc_entry_name text
     * field to click, which opens the field picker.
     */
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("fpy_toolbarap");
        TextEdit entryNameEdit = this.getControl("eafc_entry_name");
        entryNameEdit.addClickListener(this);
    }

    /**
     * Builds the initial page in a fixed order: channels and statuses, then channel-based
     * visibility, then the mapping grid. After endInit it loads the plain field values and finally
     * the secrets.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IPageCache page = getPageCache();
        getModel().beginInit();
        // 设置通道及启用状态
        if (StringUtils.isNotBlank(ConfigHelper.getValue("eafc_iss_config"))) {
            getModel().setValue("fpy_radiogroupfield", ConfigHelper.getValue("eafc_iss_config"));
        }
        if (StringUtils.isNotBlank(ConfigHelper.getValue("eafc_inv_config"))) {
            getModel().setValue("fpy_radiogroupfield1", ConfigHelper.getValue("eafc_inv_config"));
        }
        // A stored "true" ticks the checkbox, and a stored "false" disables every issue field.
        // With no stored status, neither step happens.
        if(StringUtils.isNotBlank(ConfigHelper.getValue("eafc_iss_status"))){
            boolean status = Boolean.parseBoolean(ConfigHelper.getValue("eafc_iss_status"));
            if(status){
                getModel().setValue("eafc_iss_status", true);
            }else{
                ISS_KEY_Params.forEach(key -> getView().setEnable(false, key));
            }
        }
        if(StringUtils.isNotBlank(ConfigHelper.getValue("eafc_inv_status"))){
            boolean status = Boolean.parseBoolean(ConfigHelper.getValue("eafc_inv_status"));
            if(status){
                getModel().setValue("eafc_inv_status", true);
            }else{
                INV_KEY_Params.forEach(key -> getView().setEnable(false, key));
            }
        }

        // Uses the stored channel values, because the model values are not read back here. A null
        // or unknown channel leaves visibility as the form defines it.
        changeFiledByChannel(ConfigHelper.getValue("eafc_iss_config"), ConfigHelper.getValue("eafc_inv_config"));

        // The saved grid is a JSON object of parallel arrays, one per pair in REL_BUSNUM_ARR.
        String relbusConfig = ConfigHelper.getValue("eafc_inv_relbusconfig");
        try {
            if (StringUtil.isNotBlank(relbusConfig)) {
                // 合法json性
                JSONObject relbusConfigObj
                        = JSONObject.parseObject(relbusConfig);
                if (relbusConfigObj == null || relbusConfigObj.isEmpty()) {
                    // do nothing
                } else {
                    // The rows are added first, based on the length of the "num" array, so the
                    // loops below can fill each row by index. For example,
                    // {"num":["A","B"],"name":["x","y"]} gives two rows, with row 0 holding A and
                    // x.
                    DynamicObjectCollection entryEntity = getModel().getEntryEntity(
                            "eafc_entryentity");
                    JSONArray firstArr = relbusConfigObj.getJSONArray("num");
                    if (!firstArr.isEmpty()) {
                        // 初始化空行
                        for (int i = 0; i < firstArr.size(); ++i) {
                            entryEntity.addNew();
                        }
                        for (String[] arrSon : REL_BUSNUM_ARR) {
                            String key = arrSon[0];
                            String jsonKey = arrSon[1];
                            JSONArray inArr = relbusConfigObj.getJSONArray(jsonKey);
                            for (int i = 0; i < inArr.size(); ++i) {
                                Object o = inArr.get(i);
                                DynamicObject dynamicObject = entryEntity.get(i);
                                dynamicObject.set(key, o);
                            }
                        }
                    }
                }
            }
        } catch (JSONException je) {
            log.error(je);
        }
        getModel().endInit();
        //url提示
        String msg1 = String.format(
                "1、url正式环境：https://XXXX.kdcloud.com（填写客户登录星瀚开收票的实际公有云地址），测试环境：https://XXXX.test.kdcloud.com（填写客户登录星瀚开收票的实际公有云地址），如果使用代理跳转根据实际情况配置%n"
        );
        // Each message ends in %n, which String.format turns into the platform line separator, so
        // the joined tips fall on separate lines.
        String msg2 = String.format(
                ResManager.loadKDString("2、如果有host代理，配置代理ip和端口，如：xxx.xxx.xxx.xxx:port%n",
                        "AwsConstellationClientFormPlugin_0", "eafc-syset", new Object[0])
        );
        String msg3 = String.format(
                ResManager.loadKDString("3、第三方应用编码、第三方应用密钥需要在星瀚发票云对应的星瀚环境创建（开放平台>第三方应用），苍穹数据中心id（Account id）、租户id（tenantid id）可从金蝶发票云产品授权信息邮件中获取（任意一条授权信息即可）；如未收到授权邮件或其它疑问请联系发票云实施团队。%n",
                        "AwsConstellationClientFormPlugin_1", "eafc-syset", new Object[0])
        );
        String tips  = msg1 + msg2 + msg3;

        // 设置数据
        loadPage();
        // The secrets are placed in the page cache as well as, masked, in the model, because the
        // get*ParamValue methods read secrets only from the cache. The receive client secret comes
        // from the shared key eafc_clientsecret, where save writes it.
        List<String> encyptList =
                Stream.of("eafc_inv_clientsecret", "eafc_inv_appsecret", "eafc_iss_clientsecret", "eafc_iss_appsecret").collect(Collectors.toList());

        for (String key : encyptList) {
            // The receive client secret is written without the emptiness check the others get, so
            // even a blank stored eafc_clientsecret overwrites the cache entry and the model
            // field.
            if(key.equals("eafc_inv_clientsecret")){
                page.put(key, ConfigHelper.getValue("eafc_clientsecret"));
                getModel().setValue(key,  AwsClientFormPlugin.mask(ConfigHelper.getValue("eafc_clientsecret")));
            }else if (StringUtil.isNotEmpty(ConfigHelper.getValue(key))) {
                page.put(key, ConfigHelper.getValue(key));
                getModel().setValue(key,  AwsClientFormPlugin.mask(ConfigHelper.getValue(key)));
            }
        }
    }

    /**
     * For the eafc_entry_name field, this requires a mapping category in the current row. It loads
     * the eafc_field_relation records for that business type and passes their entry rows, as
     * displayName/number/desc objects, to the modal fpy_base_codelist_dyui form. The row index
     * goes along as a custom parameter and comes back in closedCallBack.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // 业务类型按选条件
        if ("eafc_entry_name".equals(key)) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("eafc_entryentity");
            String entryBusNum = (String) getModel().getValue(
                    "eafc_entry_busnum", rowIndex);
            // Without a category there is nothing to filter the field relations by, so the user is
            // told to choose one and no form opens.
            if (StringUtil.isBlank(entryBusNum)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择映射分类",
                                "AwsConstellationClientFormPlugin_2",
                                "eafc-syset", new Object[0]));
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCaption(
                    ResManager.loadKDString("映射字段",
                            "AwsConstellationClientFormPlugin_3",
                            "eafc-syset", new Object[0]));
            parameter.setCustomParam(
                    "CUS_TYPE", "BORROW_FIELD_TAR_REL_FORM");
            JSONArray inputArray = new JSONArray();
            QFilter qFilter = new QFilter("eafc_business_type.number", "=", entryBusNum);
            Map<Object, DynamicObject> fieldRelationMap = BusinessDataServiceHelper.loadFromCache(
                    "eafc_field_relation",
                    EafcUtil.getAllFieldSql("eafc_field_relation", new String[0]),
                    qFilter.toArray());
            // If several records match, only the first value the map yields is used. If none
            // match, the picker opens with an empty array.
            if (!fieldRelationMap.isEmpty()) {
                List<DynamicObject> values = Lists.newArrayList(fieldRelationMap.values());
                DynamicObjectCollection collection = values.get(0).getDynamicObjectCollection("eafc_entryentity");
                for (DynamicObject dynamicObject : collection) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("displayName", dynamicObject.getString("eafc_entity_field"));
                    jsonObject.put("number", dynamicObject.getString("eafc_archive_field"));
                    jsonObject.put("desc", dynamicObject.getString("eafc_field_desc"));
                    inputArray.add(jsonObject);
                }
            }

            parameter.setCustomParam("CUS_TYPE_1", inputArray);
            // Passed as a string because closedCallBack reads it back with Integer.parseInt.
            parameter.setCustomParam("CUS_CURRENT_ROW", String.valueOf(rowIndex));
            parameter.setFormId("fpy_base_codelist_dyui");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(
                    this, AwsConstellationClientFormPlugin.CLOSE_BACK_BIZ_ARCHIVE));
            this.getView().showForm(parameter);
        }
    }

    /**
     * Null return data means the picker closed without a choice, so the grid stays unchanged.
     * Otherwise the chosen number is written into eafc_entry_name of the row that opened the
     * picker.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (AwsConstellationClientFormPlugin.CLOSE_BACK_BIZ_ARCHIVE.equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
            if (returnData == null) {
                return;
            }
            int currentRow = Integer.parseInt((String) returnData.get("CUS_CURRENT_ROW"));
            String number = (String) returnData.get("number");
            this.getModel().setValue("eafc_entry_name", number, currentRow);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("eafc_save".equals(operateKey)) {
            // 获取参数值
            getInvParamValue();
            getIssParamValue();
            List<DynamicObject> list = new ArrayList<>(16);
            if (InvConfigStatus) {
                // Only the aws channel is validated. A failed check shows its message and returns
                // before anything is written, so neither side is saved.
                if (!"invOuter".equals(invChannel) && INV_AWS.equals(invChannel)) {
                    String awsInvErrorTips = getAwsErrorTips(awsInvUrl, invProxy, invClientId, invClientSecret,
                            invEncryptKey);
                    if (StringUtil.isNotEmpty(awsInvErrorTips)) {
                        getView().showErrorNotification(awsInvErrorTips);
                        return;
                    }
                }
                // The receive client id, client secret, encrypt key and aws url are stored under
                // the shared keys eafc_clientid, eafc_clientsecret, eafc_encryptkey and
                // eafc_aws_url. loadPage reads the receive fields back from those keys.
                list.add(createDynamicObject("eafc_inv_url", invUrl));
                // A blank proxy is written blank as well, so the delete below clears a proxy that
                // was stored earlier.
                list.add(createDynamicObject("eafc_inv_proxy", invProxy));
                list.add(createDynamicObject("eafc_inv_appid", invAppId));
                list.add(createDynamicObject("eafc_inv_appsecret", invAppSecret));
                list.add(createDynamicObject("eafc_clientid", invClientId));
                list.add(createDynamicObject("eafc_clientsecret", invClientSecret));
                list.add(createDynamicObject("eafc_encryptkey", invEncryptKey));
                list.add(createDynamicObject("eafc_inv_phonenum", invPhoneNum));
                list.add(createDynamicObject("eafc_aws_url", awsInvUrl));
                list.add(createDynamicObject("eafc_inv_accountid", invAccountId));
                list.add(createDynamicObject("eafc_inv_tenantid", invTenantId));
                list.add(createDynamicObject("eafc_inv_config", (String) getModel().getValue("fpy_radiogroupfield1")));
                // The attachment setting is stored as the string form of the model value.
                list.add(createDynamicObject("eafc_rim_attachment", getModel().getValue("eafc_rim_attachment").toString()));
            }
            if (IssConfigStatus) {
                if (!"issOuter".equals(issChannel) && ISS_AWS.equals(issChannel)) {
                    String awsIssErrorTips = getAwsErrorTips(awsIssUrl, issProxy, issClientId, issClientSecret,
                            issEncryptKey);
                    if (StringUtil.isNotEmpty(awsIssErrorTips)) {
                        getView().showErrorNotification(awsIssErrorTips);
                        return;
                    }
                }
                // The issue keys are stored under the same names as their fields, which matches
                // the direct copy in loadPage.
                list.add(createDynamicObject("eafc_iss_url", issUrl));
                list.add(createDynamicObject("eafc_iss_proxy", issProxy));
                list.add(createDynamicObject("eafc_iss_appid", issAppId));
                list.add(createDynamicObject("eafc_iss_appsecret", issAppSecret));
                list.add(createDynamicObject("eafc_iss_accountid", issAccountId));
                list.add(createDynamicObject("eafc_iss_tenantid", issTenantId));
                list.add(createDynamicObject("eafc_iss_clientid", issClientId));
                list.add(createDynamicObject("eafc_iss_clientsecret", issClientSecret));
                list.add(createDynamicObject("eafc_iss_encryptkey", issEncryptKey));
                list.add(createDynamicObject("eafc_iss_phonenum", issPhoneNum));
                list.add(createDynamicObject("eafc_aws_iss_url", awsIssUrl));
                list.add(createDynamicObject("eafc_iss_config", (String) getModel().getValue("fpy_radiogroupfield")));
                list.add(createDynamicObject("eafc_iss_ginv_bynumcode", issGinvByNumCode));
            }
            // 业务分类映射关系
            JSONObject relBusObj = new JSONObject();
            DynamicObjectCollection entryDyObjs =
                    getModel().getEntryEntity("eafc_entryentity");
            for (String[] arrSon : REL_BUSNUM_ARR) {
                String key = arrSon[0];
                String jsonKey = arrSon[1];
                JSONArray inArr = new JSONArray();
                relBusObj.put(jsonKey, inArr);
                for (final DynamicObject entry : entryDyObjs) {
                    final String entryValue = entry.getString(key);
                    inArr.add(entryValue);
                }
            }
            list.add(createDynamicObject("eafc_inv_relbusconfig", relBusObj.toJSONString()));
            // Saved as "true" or "false", which afterCreateNewData reads back with
            // Boolean.parseBoolean.
            list.add(createDynamicObject("eafc_inv_status", String.valueOf(InvConfigStatus)));
            list.add(createDynamicObject("eafc_iss_status", String.valueOf(IssConfigStatus)));

            // 设置aws启用状态
            if ((INV_AWS.equals(getModel().getValue("fpy_radiogroupfield1")) && (Boolean) getModel().getValue(
                    "eafc_inv_status")) || (ISS_AWS.equals(getModel().getValue("fpy_radiogroupfield")) && (Boolean) getModel().getValue(
                    "eafc_iss_status"))) {
                list.add(createDynamicObject("eafc_aws_status", EafcInvsmAwsConstant.AwsStatus.ACTIVE.getValue()));
            } else {
                list.add(createDynamicObject("eafc_aws_status", EafcInvsmAwsConstant.AwsStatus.STOP.getValue()));
            }

            // Only keys in this list are deleted and rewritten. A disabled side adds no connection
            // keys, so its stored values stay as they were.
            List<String> keyList = new ArrayList<>(16);
            for (DynamicObject dynamicObject : list) {
                keyList.add(dynamicObject.getString("eafc_configkey"));
            }
            QFilter qFilter = new QFilter("eafc_configkey", "in", keyList);
            // The delete, the ConfigHelper cache removal and the save share one new transaction.
            // save shows its success notice only after SaveServiceHelper.save returns.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    DeleteServiceHelper.delete("eafc_global_params", new QFilter[] {
                            qFilter
                    });
                    ConfigHelper.removeCache(keyList);
                    log.info("ConfigHelper.removeCache");
                    // 保存数据
                    save(list);
                } catch (Exception e) {
                    // On any exception the transaction is marked for rollback, so the delete does
                    // not take effect without the save.
                    tx.markRollback();
                }
            }

        }
    }

    /**
     * Handles the two connection test buttons. Each one refreshes its side's fields, requires a
     * channel and an enabled status, then tests according to the channel.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "eafc_inv_test":
                // The fields are refreshed before testing, so the test uses the values currently
                // on the form, including unsaved edits and secrets held in the page cache.
                getInvParamValue();
                String invConfigChannel = (String) getModel().getValue(
                        "fpy_radiogroupfield1");
                if(StringUtils.isBlank(invConfigChannel)){
                    this.getView().showErrorNotification(ResManager.loadKDString("未配置收票通道！",
                            "AwsConstellationClientFormPlugin_4",
                            "eafc-syset", new Object[0]));
                    return;
                }
                if(InvConfigStatus){
                    if(invConfigChannel.equals(INV_AWS)){
                        // When UrlValidateUtil.validateUrl rejects the aws url under the
                        // inv_aws_url_white key, the test stops before any request is sent.
                        boolean validUrl = UrlValidateUtil.validateUrl(awsInvUrl,"inv_aws_url_white");
                        if (!validUrl) {
                            this.getView().showErrorNotification(ResManager.loadKDString("无效的请求地址！",
                                    "AwsConstellationClientFormPlugin_5",
                                    "eafc-syset", new Object[0]));
                            return;
                        }
                        getAwsToken(awsInvUrl,invProxy,invClientId,invClientSecret);
                    }else if(invConfigChannel.equals("invInner")){
                        this.getView().showMessage(ResManager.loadKDString("共同部署无需测试！",
                                "AwsConstellationClientFormPlugin_6",
                                "eafc-syset", new Object[0]));
                    }else if(invConfigChannel.equals("invOuter")){
                        // Any exception from the url check, the two token requests or the parsing
                        // is shown as a failed connection.
                        try{
                            boolean validUrl = UrlValidateUtil.validateUrl(invUrl,"inv_outer_url_white");
                            if (!validUrl) {
                                this.getView().showErrorNotification(ResManager.loadKDString("无效的请求地址！",
                                        "AwsConstellationClientFormPlugin_5",
                                        "eafc-syset", new Object[0]));
                                return;
                            }
                            JSONObject accessToken = getAccessToken(invUrl, invAppId, invAppSecret, invPhoneNum, invAccountId, invTenantId);
                            // Success needs both error_code "0" and success "true" in the data
                            // object returned by getAccessToken. Any other combination counts as a
                            // failure.
                            if("0".equals(accessToken.getString("error_code")) && "true".equals(accessToken.getString("success"))) {
                                this.getView().showMessage(String.format(ResManager.loadKDString("连接成功。",
                                                "AwsConstellationClientFormPlugin_7", "eafc-syset", new Object[0]),
                                        invUrl,accessToken.getString("success")));
                            }else{
                                this.getView().showMessage(ResManager.loadKDString("连接失败。",
                                        "AwsConstellationClientFormPlugin_8",
                                        "eafc-syset", new Object[0]));
                            }
                        }catch (Exception e){
                            this.getView().showMessage(ResManager.loadKDString("连接失败。",
                                    "AwsConstellationClientFormPlugin_8",
                                    "eafc-syset", new Object[0]));
                        }
                    }

                }else{
                    this.getView().showMessage(ResManager.loadKDString("未启用收票配置！",
                            "AwsConstellationClientFormPlugin_10",
                            "eafc-syset", new Object[0]));
                }
                break;
            case "eafc_iss_test":
                // The issue test mirrors the receive test, but has no inner branch. An enabled
                // issue side whose channel is neither issAws nor issOuter shows no message.
                getIssParamValue();
                String issConfigChannel = (String) getModel().getValue(
                        "fpy_radiogroupfield");
                if(StringUtils.isBlank(issConfigChannel)){
                    this.getView().showErrorNotification(ResManager.loadKDString("未配置开票通道！",
                            "AwsConstellationClientFormPlugin_11",
                            "eafc-syset", new Object[0]));
                    return;
                }
                if(IssConfigStatus){
                    if(issConfigChannel.equals(ISS_AWS)){
                        boolean validUrl = UrlValidateUtil.validateUrl(awsIssUrl,"iss_aws_url_white");
                        if (!validUrl) {
                            this.getView().showErrorNotification(ResManager.loadKDString("无效的请求地址！",
                                    "AwsConstellationClientFormPlugin_5",
                                    "eafc-syset", new Object[0]));
                            return;
                        }
                        getAwsToken(awsIssUrl,issProxy,issClientId,issClientSecret);
                    }else if(issConfigChannel.equals("issOuter")){
                        try {
                            // Uses the iss_outer_url_white key, separate from the keys used for
                            // the receive side and the aws urls.
                            boolean validUrl = UrlValidateUtil.validateUrl(issUrl,"iss_outer_url_white");
                            if (!validUrl) {
                                this.getView().showErrorNotification(ResManager.loadKDString("无效的请求地址！",
                                        "AwsConstellationClientFormPlugin_5",
                                        "eafc-syset", new Object[0]));
                                return;
                            }
                            JSONObject accessToken = getAccessToken(issUrl, issAppId, issAppSecret, issPhoneNum, issAccountId, issTenantId);
                            if("0".equals(accessToken.getString("error_code")) && "true".equals(accessToken.getString("success"))) {
                                this.getView().showMessage(String.format(ResManager.loadKDString("连接成功。",
                                                "AwsConstellationClientFormPlugin_7", "eafc-syset", new Object[0]),
                                        issUrl,accessToken.getString("success")));
                            }else{
                                this.getView().showMessage(ResManager.loadKDString("连接失败。",
                                        "AwsConstellationClientFormPlugin_8",
                                        "eafc-syset", new Object[0]));
                            }
                        }catch (Exception e){
                            this.getView().showMessage(ResManager.loadKDString("连接失败。",
                                    "AwsConstellationClientFormPlugin_8",
                                    "eafc-syset", new Object[0]));
                        }
                    }

                }else{
                    this.getView().showMessage(ResManager.loadKDString("未启用开票配置！",
                            "AwsConstellationClientFormPlugin_12",
                            "eafc-syset", new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs on every field change. It re-reads both channels and statuses, reapplies enablement and
     * visibility, and then, for the four secret fields only, decides what goes into the page
     * cache.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 获取通道编号
        issChannel = (String) getModel().getValue("fpy_radiogroupfield");
        invChannel = (String) getModel().getValue("fpy_radiogroupfield1");
        Boolean issStatus = (Boolean) getModel().getValue("eafc_iss_status");
        Boolean invStatus = (Boolean) getModel().getValue("eafc_inv_status");
        if (issStatus) {
            ISS_KEY_Params.forEach(key -> getView().setEnable(true, key));
        } else {
            ISS_KEY_Params.forEach(key -> getView().setEnable(false, key));
        }
        if (invStatus) {
            INV_KEY_Params.forEach(key -> getView().setEnable(true, key));
            // eafc_rim_attachment is shown or hidden with the receive status, on top of being
            // enabled with the rest of INV_KEY_Params.
            getView().setVisible(true, new String[]{"eafc_rim_attachment"});
        } else {
            INV_KEY_Params.forEach(key -> getView().setEnable(false, key));
            getView().setVisible(false, new String[]{"eafc_rim_attachment"});
        }

        // 显示隐藏字段
        changeFiledByChannel(issChannel, invChannel);

        String name = e.getProperty().getName();
        if ("eafc_inv_appsecret".equals(name) ||
                "eafc_inv_clientsecret".equals(name) ||
                "eafc_iss_appsecret".equals(name) ||
                "eafc_iss_clientsecret".equals(name)) {
            // Only the first change record is examined. A value longer than 4 characters with no
            // "**" is taken as newly typed plain text and cached. A value of 4 characters or fewer
            // is cached as it is. A longer value containing "**", such as ab**34 (6 characters),
            // leaves the cached secret unchanged. A null new value changes nothing.
            ChangeData[] changeData = e.getChangeSet();
            ChangeData data = changeData[0];
            Object newData = data.getNewValue();
            if (newData != null) {
                String val = newData.toString();
                IPageCache page = getPageCache();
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
     * Secrets come from the page cache and everything else from the model. The results are kept in
     * fields that afterDoOperation and itemClick read after calling this.
     */
    private void getInvParamValue() {
        IPageCache page = getPageCache();
        invClientSecret = page.get("eafc_inv_clientsecret");
        invAppSecret=page.get("eafc_inv_appsecret");
        invUrl = (String) getModel().getValue("eafc_inv_url");
        invProxy = (String) getModel().getValue("eafc_inv_proxy");
        invClientId = (String) getModel().getValue("eafc_inv_clientid");
        invEncryptKey = (String) getModel().getValue("eafc_inv_encryptkey");
        invPhoneNum = (String) getModel().getValue("eafc_inv_phonenum");
        InvConfigStatus = (Boolean) getModel().getValue("eafc_inv_status");
        invChannel = (String) getModel().getValue("fpy_radiogroupfield1");
        invAppId = (String) getModel().getValue("eafc_inv_appid");
        awsInvUrl = (String) getModel().getValue("eafc_aws_inv_url");
        invAccountId = (String) getModel().getValue("eafc_inv_accountid");
        invTenantId = (String) getModel().getValue("eafc_inv_tenantid");
    }
    /**
     * Same pattern as getInvParamValue for the issue side, and it also reads the GinvByNumCode
     * field.
     */
    private void getIssParamValue() {
        IPageCache page = getPageCache();
        issClientSecret = page.get("eafc_iss_clientsecret");
        issAppSecret = page.get("eafc_iss_appsecret");
        issUrl = (String) getModel().getValue("eafc_iss_url");
        issProxy = (String) getModel().getValue("eafc_iss_proxy");
        issClientId = (String) getModel().getValue("eafc_iss_clientid");
        issEncryptKey = (String) getModel().getValue("eafc_iss_encryptkey");
        IssConfigStatus = (Boolean) getModel().getValue("eafc_iss_status");
        issChannel = (String) getModel().getValue("fpy_radiogroupfield");
        issPhoneNum = (String) getModel().getValue("eafc_iss_phonenum");
        issAppId = (String) getModel().getValue("eafc_iss_appid");
        issAccountId = (String) getModel().getValue("eafc_iss_accountid");
        issTenantId = (String) getModel().getValue("eafc_iss_tenantid");
        awsIssUrl = (String) getModel().getValue("eafc_aws_iss_url");
        issGinvByNumCode = (String) getModel().getValue("eafc_iss_ginv_bynumcode");
    }

    /**
     * Returns the localized message for the first empty value, checked in the order url, proxy,
     * clientId, clientsecret, or "" when all are present. Here proxy is required, unlike in
     * getAwsErrorTips.
     */
    private String getErrorTipsInAws(String url, String proxy, String clientId, String clientsecret) {
        if (StringUtil.isEmpty(url)) {
            return ResManager.loadKDString("Url不能为空", "AwsConstellationClientFormPlugin_17",
                    "eafc-syset", new Object[0]);
        }
        if (StringUtil.isEmpty(proxy)) {
            return ResManager.loadKDString("Proxy不能为空", "AwsConstellationClientFormPlugin_18",
                    "eafc-syset", new Object[0]);
        }
        if (StringUtil.isEmpty(clientId)) {
            return ResManager.loadKDString("ClientId不能为空", "AwsConstellationClientFormPlugin_19",
                    "eafc-syset", new Object[0]);
        }
        if (StringUtil.isEmpty(clientsecret)) {
            return ResManager.loadKDString("ClientSecret不能为空", "AwsConstellationClientFormPlugin_20",
                    "eafc-syset", new Object[0]);
        }
        return "";
    }

    private String getAwsErrorTips(String url, String proxy, String clientId, String clientsecret,String encryptkey) {
        if (StringUtil.isEmpty(url)) {
            return ResManager.loadKDString("url不能为空", "AwsConstellationClientFormPlugin_21",
                    "eafc-syset", new Object[0]);
        }
        if (StringUtil.isEmpty(clientId)) {
            return ResManager.loadKDString("Client id不能为空", "AwsConstellationClientFormPlugin_22",
                    "eafc-syset", new Object[0]);
        }
        if (StringUtil.isEmpty(clientsecret)) {
            return ResManager.loadKDString("Client Secret不能为空", "AwsConstellationClientFormPlugin_23",
                    "eafc-syset", new Object[0]);
        }
        if (StringUtil.isEmpty(encryptkey)) {
            return ResManager.loadKDString("Encrypt Key不能为空", "AwsConstellationClientFormPlugin_24",
                    "eafc-syset", new Object[0]);
        }

        if (StringUtil.isNotEmpty(proxy)) {
            String[] values = proxy.trim().split(":");
            if (values.length < 2) {
                return ResManager.loadKDString("代理配置格式错误", "AwsConstellationClientFormPlugin_25",
                        "eafc-syset", new Object[0]);
            }
        }
        return "";
    }

    /**
     * An empty list skips both the save and the success notice. In afterDoOperation the list
     * always holds at least the grid, the two statuses and the aws status.
     */
    private void save(List<DynamicObject> list) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        SaveServiceHelper.save(list.toArray(new DynamicObject[] {}));
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功",
                "AwsConstellationClientFormPlugin_13",
                "eafc-syset", new Object[0]));
    }

    /**
     * Builds an unsaved eafc_global_params row holding one key and its value. Nothing is written
     * until save.
     */
    private DynamicObject createDynamicObject(String key, String value) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(
                "eafc_global_params");
        dynamicObject.set("eafc_configkey", key);
        dynamicObject.set("eafc_configvalue", value);
        return dynamicObject;
    }

    /**
     * Makes two POST calls. getAppToken.do exchanges the app id, secret, account and tenant for
     * app_token, and login.do exchanges the phone number and that token for the login reply. All
     * inputs are trimmed, and the method returns the login reply's data object.
     */
    private static JSONObject getAccessToken(String baseurl, String appId, String appSecret, String phoneNum, String accountId, String tenantId) {

        // 根据appKey/appSecret获取apptoken
        JSONObject appParams = new JSONObject();
        String appUrl = baseurl + "/api/getAppToken.do";
        appParams.put("appId", appId.trim());
        appParams.put("appSecret", appSecret.trim());
        appParams.put("accountId", accountId.trim());
        appParams.put("tenantid", tenantId.trim());
        String appTokenResult = HttpClientUtil.doPost(
                appUrl, appParams.toJSONString(), StandardCharsets.UTF_8.name());
        // The app token is taken from data.app_token of the first reply and is needed before the
        // login request can be built.
        String appToken = JSONObject.parseObject(appTokenResult).getJSONObject("data").getString("app_token");
        // 根据phoneNum/apptoken 获取accessToken
        JSONObject accessParams = new JSONObject();
        String accessUrl = baseurl + "/api/login.do";
        accessParams.put("user", phoneNum.trim());
        accessParams.put("apptoken", appToken.trim());
        accessParams.put("accountId", accountId.trim());
        accessParams.put("tenantid", tenantId.trim());
        accessParams.put("usertype", USER_TYPE);
        accessParams.put("language", LANGUAGE);
        String accessTokenResult = HttpClientUtil.doPost(
                accessUrl, accessParams.toJSONString(), StandardCharsets.UTF_8.name());
        return JSONObject.parseObject(accessTokenResult).getJSONObject("data");
    }

    /**
     * Sends client_id, a timestamp and a sign to baseurl/base/oauth/token through a client built
     * for the given proxy, then shows the result. The sign is the md5 hex of clientId +
     * clientSecret + timestamp, for example clientId c1, secret s1 and timestamp 1000 give
     * md5Hex("c1s11000").
     */
    private void getAwsToken(String baseurl, String proxy, String clientId, String clientSecret) {
        JSONObject param = new JSONObject();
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
            response = (CloseableHttpResponse) client.execute(post);
            int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                rs = EntityUtils.toString(entity, "UTF-8");
                EntityUtils.consume(entity);
            }
            // Status 200 or 500 shows the success message. Any other status, or any exception
            // during the request, shows the failure message.
            if (statusCode == 200 || statusCode == 500) {
                getView().showMessage(String.format(ResManager.loadKDString("连接成功。",
                        "AwsConstellationClientFormPlugin_14", "eafc-syset", new Object[0]),
                        url,statusCode, rs));
            } else {
                getView().showMessage(ResManager.loadKDString("连接失败。", "AwsConstellationClientFormPlugin_15",
                        "eafc-syset", new Object[0]));
            }
        } catch (Exception e) {
            getView().showMessage(ResManager.loadKDString("连接失败。", "AwsConstellationClientFormPlugin_15",
                    "eafc-syset", new Object[0]));
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (IOException ignored) {
            }
            try {
                post.abort();
                post.releaseConnection();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * On the receive side, the four fields backed by shared keys are set even when the stored
     * value is blank, while the others are set only when a value is stored. On the issue side,
     * every field is set only when its stored value is non-blank.
     */
    private void loadPage() {
        // 收票字段
        for (String key : INV_KEY_Params) {
            if(key.equals("eafc_inv_clientid")){
                getModel().setValue(key,  ConfigHelper.getValue("eafc_clientid"));
            }else if(key.equals("eafc_inv_clientsecret")){
                getModel().setValue(key,  ConfigHelper.getValue("eafc_clientsecret"));
            }else if(key.equals("eafc_inv_encryptkey")){
                getModel().setValue(key,  ConfigHelper.getValue("eafc_encryptkey"));
            }else if(key.equals("eafc_aws_inv_url")){
                getModel().setValue(key,  ConfigHelper.getValue("eafc_aws_url"));
            }else if(StringUtils.isNotBlank(ConfigHelper.getValue(key))){
                getModel().setValue(key,  ConfigHelper.getValue(key));
            }
        }
        // 开票字段
        for (String key : ISS_KEY_Params) {
            if(StringUtils.isNotBlank(ConfigHelper.getValue(key))){
                getModel().setValue(key,  ConfigHelper.getValue(key));
            }
        }
    }

    /**
     * Each known channel hides the fields of the other connection style and shows its own.
     * invInner hides every receive connection field and shows none. A null or unknown channel
     * leaves that side's visibility unchanged.
     */
    private void changeFiledByChannel(String issChannel, String invChannel) {
        if ("issAws".equals(issChannel)) {
            List<String> hidingList = Stream.of("eafc_iss_phonenum", "eafc_iss_appid",
                    "eafc_iss_appsecret", "eafc_iss_accountid", "eafc_iss_tenantid","eafc_iss_url").collect(Collectors.toList());
            List<String> showingList = Stream.of("eafc_iss_proxy", "eafc_iss_encryptkey",
                    "eafc_iss_clientid", "eafc_iss_clientsecret","eafc_aws_iss_url").collect(Collectors.toList());
            hidingList.forEach(key -> getView().setVisible(false, key));
            showingList.forEach(key -> getView().setVisible(true, key));
        } else if ("issOuter".equals(issChannel)) {
            List<String> hidingList = Stream.of("eafc_iss_proxy", "eafc_iss_encryptkey",
                    "eafc_iss_clientid", "eafc_iss_clientsecret","eafc_aws_iss_url").collect(Collectors.toList());
            List<String> showingList = Stream.of("eafc_iss_phonenum", "eafc_iss_appid",
                    "eafc_iss_appsecret", "eafc_iss_accountid", "eafc_iss_tenantid","eafc_iss_url").collect(Collectors.toList());
            hidingList.forEach(key -> getView().setVisible(false, key));
            showingList.forEach(key -> getView().setVisible(true, key));
        }

        if ("invAws".equals(invChannel)) {
            List<String> hidingList = Stream.of("eafc_inv_phonenum", "eafc_inv_appid",
                    "eafc_inv_appsecret","eafc_inv_url","eafc_inv_accountid","eafc_inv_tenantid").collect(Collectors.toList());
            List<String> showingList = Stream.of("eafc_aws_inv_url", "eafc_inv_proxy",
                    "eafc_inv_encryptkey", "eafc_inv_clientid", "eafc_inv_clientsecret").collect(Collectors.toList());
            hidingList.forEach(key -> getView().setVisible(false, key));
            showingList.forEach(key -> getView().setVisible(true, key));
        } else if ("invInner".equals(invChannel)) {
            List<String> hidingList = Stream.of("eafc_inv_url", "eafc_inv_proxy",
                    "eafc_inv_clientid", "eafc_inv_clientsecret", "eafc_inv_encryptkey",
                    "eafc_inv_phonenum", "eafc_inv_appid",
                    "eafc_inv_appsecret","eafc_aws_inv_url","eafc_inv_accountid","eafc_inv_tenantid").collect(Collectors.toList());
            hidingList.forEach(key -> getView().setVisible(false, key));
        } else if ("invOuter".equals(invChannel)) {
            List<String> hidingList = Stream.of("eafc_inv_proxy",
                    "eafc_inv_encryptkey", "eafc_inv_clientid",
                    "eafc_inv_clientsecret", "eafc_aws_inv_url").collect(Collectors.toList());
            List<String> showingList = Stream.of("eafc_inv_url", "eafc_inv_phonenum",
                    "eafc_inv_appid", "eafc_inv_appsecret", "eafc_inv_accountid", "eafc_inv_tenantid").collect(Collectors.toList());
            hidingList.forEach(key -> getView().setVisible(false, key));
            showingList.forEach(key -> getView().setVisible(true, key));
        }

    }

    /**
     * Replaces the characters from n/2 - n/4 up to, but not including, n/2 + n/4 with '*'. For
     * "abcde", n is 5, start is 1 and end is 3, giving "a**de". For "abc", n/4 is 0, so nothing
     * changes.
     */
    public static String obfuscateMiddle(String s) {
        int n = s.length();
        if (n <= 2) {
            return s; // 如果字符串太短，直接返回原字符串,也可以根据具体需求进行其他处理
        }
        int middleLength = n / 4; // 计算中间部分的长度
        int start = n / 2 - middleLength; // 计算中间部分的开始索引
        int end = n / 2 + middleLength; // 计算中间部分的结束索引
        if (start < 0) {
            start = 0; // 如果开始索引小于0，设置为0
        }
        if (end > n) {
            end = n; // 如果结束索引超过字符串长度，设置为字符串长度
        }
        StringBuilder sb = new StringBuilder(s);
        for (int i = start; i < end; i++) {
            sb.setCharAt(i, '*'); // 替换中间部分的字符为*
        }
        return sb.toString();
    }

    /**
     * Replaces encyptMap with the current model values of the three issue and three receive secret
     * fields.
     */
    private void StringObfuscator(){
        encyptMap = new HashMap<>();
        encyptMap.put("eafc_iss_clientsecret", (String)getModel().getValue("eafc_iss_clientsecret"));
        encyptMap.put("eafc_iss_encryptkey", (String)getModel().getValue("eafc_iss_encryptkey"));
        encyptMap.put("eafc_iss_appsecret", (String)getModel().getValue("eafc_iss_appsecret"));
        encyptMap.put("eafc_inv_clientsecret", (String)getModel().getValue("eafc_inv_clientsecret"));
        encyptMap.put("eafc_inv_encryptkey", (String)getModel().getValue("eafc_inv_encryptkey"));
        encyptMap.put("eafc_inv_appsecret", (String)getModel().getValue("eafc_inv_appsecret"));
    }
}
