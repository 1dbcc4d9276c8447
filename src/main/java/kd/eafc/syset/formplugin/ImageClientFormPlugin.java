/*
 * Maintains the image-system connection settings, which live as key/value rows in
 * eafc_global_params, and lets the user save, activate, stop and test them. afterCreateNewData
 * loads every row into the model and keeps the client secret and encrypt key in the page cache
 * while the model shows them masked. propertyChanged keeps that cache in step as the user types.
 * afterDoOperation takes plain fields from the model and the two sensitive fields from the cache,
 * checks them with getErrorTips, then rewrites the affected rows and clears the config cache. The
 * toolbar test button signs a token request with the cached secret and reports whether the
 * endpoint answered.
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
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.syset.EafcInvsmAwsConstant;
import kd.eafc.common.helper.ConfigHelper;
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

public class ImageClientFormPlugin extends AbstractFormPlugin {
    /**
     * Every config key this form owns. save deletes the rows for all of them before inserting
     * fresh ones, and each cache clear after a save uses this same list.
     */
    private static final List<String> KEY_LIST = Stream.of("eafc_image_url",
            "eafc_image_proxy",
            "eafc_image_clientid",
            "eafc_image_clientsecret",
            "eafc_image_encryptkey",
            "eafc_image_status",
            "eafc_receive_box").collect(Collectors.toList());
    @Override
    public void registerListener(EventObject e) {
        // Without this registration itemClick never receives toolbar clicks, so the eafc_test
        // connection test would not run.
        this.addItemClickListeners("eafc_toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // An empty QFilter array loads every row of the table, not only the image keys; rows whose
        // key has no matching control on this form are skipped below.
        DynamicObject[] collection = BusinessDataServiceHelper.load("eafc_global_params","eafc_configkey,eafc_configvalue",new QFilter[0]);
        IPageCache page=getPageCache();
        this.getModel().beginInit();
        for (DynamicObject conifg:collection){

            String key= conifg.getString("eafc_configkey");
            String value=conifg.getString("eafc_configvalue");

            // The default address is filled only when a url row exists with a null value. If there
            // is no url row at all, the field stays empty. The continue below then skips the null
            // value, so the default is not overwritten.
            if(value==null&&"eafc_image_url".equals(key)){
                this.getModel().setValue("eafc_image_url","https://api-sit.piaozone.com/test");
            }

            Control control= this.getControl(key);
            // Null values are skipped, so a key stored without a value keeps whatever the new
            // model already holds.
            if(control==null|| value==null){
                continue;
            }

            // Secret and key also go into the page cache, because save, activate and stop read
            // them from the cache rather than from the model, which shows them masked.
            if("eafc_image_clientsecret".equals(key)
                ||"eafc_image_encryptkey".equals(key)){
                page.put(key,value);
                this.getModel().setValue(key,AwsClientFormPlugin.mask(value));
            }else {
                this.getModel().setValue(key,value);
            }
        }
        this.getModel().endInit();

        // The tips text is five parts joined in order, each ending in a newline. part2 uses
        // positional placeholders %1$s to %3$s, filled with the environment labels and the proxy
        // hint.
        String part1= ResManager.loadKDString("1、未启用配置，档案系统将默认取星瀚影像系统归档数据\n", "ImageClientFormPlugin_0", "eafc-syset");
        String part2 = String.format("2、公有云url%1$s：https://api.piaozone.com，%2$s：https://api-sit.piaozone.com/test，%3$s\n",
                "正式环境",
                "测试环境",
                "如果使用代理跳转根据实际情况配置");

        String part3 = String.format("3、%s：xxx.xxx.xxx.xxx:port\n", ResManager.loadKDString("如果有host代理，配置代理ip和端口，如", "ImageClientFormPlugin_1", "eafc-syset"));
        String part4 = String.format(ResManager.loadKDString("4、Clenit Id 、Clenit Secret、EncryptKey可从金蝶发票云产品授权信息邮件中获取（任意一条授权信息即可）；如未收到授权邮件或其它疑问请联系发票云实施团队。%s",
                        "ImageClientFormPlugin_2", "eafc-syset"), "\n");

        String part5 = String.format(ResManager.loadKDString("5、若为私有化部署，则url为部署影像系统的ip或域名:端口%s",
                        "ImageClientFormPlugin_3", "eafc-syset"), "\n");

        String tips = part1+part2+part3+part4+part5;
        Label label = this.getControl("eafc_labelap");
        label.setText(tips);

        String awsStatus = (String) this.getModel().getValue("eafc_image_status");

        // Only the STOP status locks the form. Any other stored value, including one that matches
        // neither constant, leaves it editable.
        if(awsStatus.equals(EafcInvsmAwsConstant.AwsStatus.STOP.getValue())){
            this.enable(false);
        }else {
            this.enable(true);
        }

    }
    /**
     * Sets the enabled state of every property of the main entity to isActive, then gives the
     * receive box the opposite state, so it is visible and editable only when isActive is false.
     * The receive-box calls must come after the loop, because the loop also sets that field with
     * the same flag as the rest.
     */
    private void enable(Boolean isActive){
        MainEntityType entityType = this.getModel().getDataEntityType();
        for(IDataEntityProperty property:entityType.getProperties()){
            this.getView().setEnable(isActive, property.getName());
        }
        this.getView().setVisible(!isActive, "eafc_receive_box");
        this.getView().setEnable(!isActive, "eafc_receive_box");

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String optKey =args.getOperateKey();
        IPageCache page=getPageCache();
        // Validation returns before anything is deleted, so invalid input leaves the stored rows
        // untouched. Only after it passes are all KEY_LIST rows removed and rebuilt from the form.
        if("save".equals(optKey)){
            String url=(String) this.getModel().getValue("eafc_image_url");
            String proxy=(String) this.getModel().getValue("eafc_image_proxy");
            String clientId=(String) this.getModel().getValue("eafc_image_clientid");
            String status=(String) this.getModel().getValue("eafc_image_status");
            String clientsecret=page.get("eafc_image_clientsecret");
            String encryptkey=page.get("eafc_image_encryptkey");
            String notice=getErrorTips(url,proxy,clientId,clientsecret,encryptkey);
            String receiveBox= this.getModel().getValue("eafc_receive_box").toString();

            if(StringUtils.isNotEmpty(notice)){

                this.getView().showErrorNotification(notice);
                return;
            }
            QFilter filter=new QFilter("eafc_configkey","in",KEY_LIST);
            DeleteServiceHelper.delete("eafc_global_params",new QFilter[]{filter});

            List<DynamicObject>list =new ArrayList<>(8);

            list.add(createDynamicObject("eafc_image_url",url));
            // The proxy row is written only when a proxy is filled in. Clearing the field
            // therefore leaves no proxy row, because the delete above already removed the old one.
            if (StringUtil.isNotEmpty(proxy)) {
                list.add(createDynamicObject("eafc_image_proxy", proxy));
            }
            list.add(createDynamicObject("eafc_image_clientid",clientId));
            list.add(createDynamicObject("eafc_image_clientsecret",clientsecret));
            list.add(createDynamicObject("eafc_image_encryptkey",encryptkey));
            list.add(createDynamicObject("eafc_image_status",status));
            list.add(createDynamicObject("eafc_receive_box",receiveBox));

            this.save(list);



        } else if ("eafc_active".equals(optKey)) {
            String url=(String) this.getModel().getValue("eafc_image_url");
            String proxy=(String) this.getModel().getValue("eafc_image_proxy");
            String clientId=(String) this.getModel().getValue("eafc_image_clientid");
            String clientsecret=page.get("eafc_image_clientsecret");
            String encryptkey=page.get("eafc_image_encryptkey");
            String notice=getErrorTips(url,proxy,clientId,clientsecret,encryptkey);
            if(StringUtils.isNotEmpty(notice)){

                this.getView().showErrorNotification(notice);
                return;
            }
            QFilter filter=new QFilter("eafc_configkey","=","eafc_image_status");
            DeleteServiceHelper.delete("eafc_global_params",new QFilter[]{filter});

            List<DynamicObject>list =new ArrayList<>(1);
            list.add(createDynamicObject("eafc_image_status", EafcInvsmAwsConstant.AwsStatus.ACTIVE.getValue()));
            this.save(list);
            // The model is updated after the save so the status shown matches the stored one, and
            // enable(true) then unlocks the fields and hides the receive box.
            this.getModel().setValue("eafc_image_status",EafcInvsmAwsConstant.AwsStatus.ACTIVE.getValue());
            this.enable(true);
        }
        else if ("eafc_stop".equals(optKey)) {
            String url=(String) this.getModel().getValue("eafc_image_url");
            String proxy=(String) this.getModel().getValue("eafc_image_proxy");
            String clientId=(String) this.getModel().getValue("eafc_image_clientid");
            String clientsecret=page.get("eafc_image_clientsecret");
            String encryptkey=page.get("eafc_image_encryptkey");
            String notice=getErrorTips(url,proxy,clientId,clientsecret,encryptkey);
            if(StringUtils.isNotEmpty(notice)){

                this.getView().showErrorNotification(notice);
                return;
            }
            QFilter filter=new QFilter("eafc_configkey","=","eafc_image_status");
            DeleteServiceHelper.delete("eafc_global_params",new QFilter[]{filter});

            List<DynamicObject>list =new ArrayList<>(1);
            list.add(createDynamicObject("eafc_image_status", EafcInvsmAwsConstant.AwsStatus.STOP.getValue()));
            this.save(list);
            this.getModel().setValue("eafc_image_status",EafcInvsmAwsConstant.AwsStatus.STOP.getValue());
            this.enable(false);
        }
    }

    public void itemClick(ItemClickEvent evt) {
        String key =evt.getItemKey();
        IPageCache page =getPageCache();
        if ("eafc_test".equals(key)){
            String url =(String) this.getModel().getValue("eafc_image_url");
            String proxy=(String) this.getModel().getValue("eafc_image_proxy");
            if(StringUtil.isNotEmpty(proxy)){
                // This check needs only a colon somewhere in the trimmed proxy. For example,
                // "host:8080" passes and "host" stops the test with a format error.
                int lastIndex = proxy.trim().lastIndexOf(':');
                if(lastIndex == -1){
                    this.getView().showErrorNotification(ResManager.loadKDString("代理配置格式错误", "ImageClientFormPlugin_4", "eafc-syset"));
                    return;
                }
            }
            String clientId=(String) this.getModel().getValue("eafc_image_clientid");
            String clientsecret=page.get("eafc_image_clientsecret");
            // 校验请求地址是否在白名单内
            boolean validUrl=UrlValidateUtil.validateUrl(url,"image_url_white");
            if(!validUrl){
                this.getView().showErrorNotification(ResManager.loadKDString("无效的请求地址！", "ImageClientFormPlugin_5", "eafc-syset"));
                return;
            }
            // The secret comes from the page cache, not the masked model value. The encrypt key is
            // not part of this request.
            this.getAccessToken(url,proxy,clientId,clientsecret);


        }
    }

    /**
     * Returns the message for the first failed check, in the order url, client id, secret, encrypt
     * key, proxy. An empty string means every check passed. The proxy is checked only when it is
     * non-empty: "host:8080" splits into 2 parts and passes, while "host" gives 1 part and fails.
     */
    private String getErrorTips(String url,String proxy,String clientId,String clientsecret,String encryptkey) {
        String notice="";
        if(StringUtil.isEmpty(url)){
            notice=ResManager.loadKDString("url不能为空", "ImageClientFormPlugin_10", "eafc-syset");
        }
        else if(StringUtil.isEmpty(clientId)){

            notice=ResManager.loadKDString("Client id不能为空", "ImageClientFormPlugin_11", "eafc-syset");
        }
        else if(StringUtil.isEmpty(clientsecret)){

            notice=ResManager.loadKDString("Client Secret不能为空", "ImageClientFormPlugin_12", "eafc-syset");
        }
        else if(StringUtil.isEmpty(encryptkey)){

            notice=ResManager.loadKDString("Encrypt Key不能为空", "ImageClientFormPlugin_13", "eafc-syset");
        }
        else if(StringUtil.isNotEmpty(proxy)){
            String values[]=proxy.trim().split(":");
            if(values.length<2){
                notice=ResManager.loadKDString("代理配置格式错误", "ImageClientFormPlugin_4", "eafc-syset");
            }
        }
        return notice;
    }

    private void save(List<DynamicObject> list) {
        // An empty list saves nothing and skips both the cache clear and the success notification.
        if(CollectionUtils.isEmpty(list)){
            return;
        }

        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        // The whole KEY_LIST is passed to ConfigHelper.removeCache, even when only the status row
        // changed.
        ConfigHelper.removeCache(KEY_LIST);
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "ImageClientFormPlugin_6", "eafc-syset"));
    }
    /**
     * Builds an unsaved row. It is stored only when it goes through save.
     */
    private DynamicObject createDynamicObject(String key, String value) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_global_params");
        dynamicObject.set("eafc_configkey",key);
        dynamicObject.set("eafc_configvalue",value);
        return dynamicObject;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("eafc_image_clientsecret".equals(name) || "eafc_image_encryptkey".equals(name)) {
            // 非掩码值（不含 **）或长度不超过 4 时，缓存原值
            ChangeData[] changeData= e.getChangeSet();
            // Only the first entry of the change set is read.
            ChangeData data=changeData[0];
            Object newData = data.getNewValue();
            if (newData != null) {
                String val = newData.toString();
                IPageCache page = this.getPageCache();

                // There are three cases. Text longer than 4 characters without "**" is cached and
                // written back. Text of 4 characters or fewer is cached as it is. Longer text
                // containing "**" is taken as the masked display and ignored, so the cache keeps
                // the real value. For example, "abcdef" is cached, "ab**ef" is ignored and "abc"
                // is cached.
                if(val.length()>4 && !val.contains("**")){
                    page.put(name,val);
                    this.getModel().setValue(name,val);
                }
                else if(val.length()<=4){
                    page.put(name,newData.toString());
                }
            }
        }
    }
    public  void getAccessToken(String baseurl, String proxy, String clientId, String clientSecret ) {
        JSONObject param = new JSONObject();
        //1.设置所需的json变量
        String timestamp= String.valueOf(System.currentTimeMillis());

        // The sign is the MD5 hex of clientId, secret and timestamp joined with no separator. For
        // example, "c", "s" and "1000" give md5Hex("cs1000"). The same timestamp string also goes
        // into the body.
        String sign= DigestUtils.md5Hex(clientId+clientSecret+timestamp);
        String url=baseurl+"/archivebase/scan/login/token";
        param.put("clientId",clientId);
        param.put("sign",sign);
        param.put("timestamp",timestamp);
        param.put("fsource",1);
        param.put("fuserName","admin");
        param.put("fphoneNumber","admin");

        // The client comes from HttpClientUtil for the given proxy value, which may be empty.
        HttpClient client=HttpClientUtil.getHttpClient(proxy);
        HttpPost post =new HttpPost(url);
        CloseableHttpResponse response = null;
        String rs=null;

        try {
            post.setHeader("Content-Type", "application/json");
            post.setHeader("Accept", "application/json");
            StringEntity httpEntity=new StringEntity(param.toJSONString(),"UTF-8");
            post.setEntity(httpEntity);
            response = (CloseableHttpResponse ) client.execute(post);

            //获取返回值
            int statusCode =response.getStatusLine().getStatusCode();
            HttpEntity entity= response.getEntity();
            if(entity!=null){
                // The body is read as UTF-8 and then consumed, so the connection can be released
                // in the finally block.
                rs=EntityUtils.toString(entity,"UTF-8");
                EntityUtils.consume(entity);
            }

            // Status codes 200 and 500 show the success message. Any other code, or any exception
            // while building or sending the request, shows the failure message.
            if(statusCode==200||statusCode==500){
                this.getView().showMessage(String.format(ResManager.loadKDString("连接成功。", "ImageClientFormPlugin_7", "eafc-syset"),url,statusCode,rs));
            }else {
                this.getView().showMessage(ResManager.loadKDString("连接失败。", "ImageClientFormPlugin_8", "eafc-syset"));
            }

        }catch (Exception e){
            this.getView().showMessage(ResManager.loadKDString("连接失败。", "ImageClientFormPlugin_8", "eafc-syset"));

        }finally {
            // Cleanup errors are swallowed, so a failure while closing never replaces the message
            // already shown to the user.
            try {
                if(response!=null){
                    response.close();
                }
            }catch (IOException e){
            }
            try{
                post.abort();
                post.releaseConnection();
            }catch (Exception e){
            }
        }
    }


}
