/*
 * Runs an operation in memory against the store rather than against a database. The entity's
 * metadata names the plug-ins and validators by class. Any record that a validator marks failed is
 * dropped. The rest pass through the before, begin and end hooks, and the change happens inside
 * one transaction scope. No hook runs after the commit here, unlike the platform, which then calls
 * afterExecuteOperationTransaction.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Stand-in for the host platform (internal): runs an operation of an entity as its metadata
 * ({@code operations: {key: {type, plugins, validators}}}) describes it: the plug-ins' hooks and
 * the validators, then, for the records no validator refused, the operation type on the store
 * (save, submit, audit, unaudit, delete, enable, disable; other types change nothing) inside a
 * transaction scope.
 */
public final class Operations {

    private Operations() {
    }

    public static OperationResult execute(String operationKey, String entityName, DynamicObject[] dataEntities,
                                          OperateOption option) {
        EntityMetadataCache.getDataEntityType(entityName);
        OperateOption opt = option == null ? OperateOption.create() : option;
        Meta meta = Meta.get(entityName);
        Meta.Op op = meta == null ? null : meta.operations.get(operationKey);
        String type = op == null ? operationKey : op.type;
        OperationResult result = new OperationResult();

        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        if (op != null) {
            for (String cls : op.plugins) {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) newInstance(cls);
                p.setOption(opt);
                plugins.add(p);
            }
            for (String cls : op.validators) {
                validators.add((AbstractValidator) newInstance(cls));
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs add = new AddValidatorsEventArgs(validators);
        plugins.forEach(p -> p.onAddValidators(add));

        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i], i);
        }
        Set<Integer> refused = new HashSet<>();
        for (AbstractValidator v : validators) {
            v.setDataEntities(extended);
            v.setOperateKey(operationKey);
            v.setEntityKey(entityName);
            v.setOption(opt);
            v.validate();
            v.getErrors().forEach(result::addErrorInfo);
            v.getFailed().forEach(e -> refused.add(e.getDataEntityIndex()));
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            if (!refused.contains(i)) {
                passed.add(dataEntities[i]);
            }
        }
        if (passed.isEmpty()) {
            return result;
        }
        DynamicObject[] objs = passed.toArray(new DynamicObject[0]);
        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, objs);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                result.addErrorInfo(new OperateErrorInfo(before.getCancelMessage(), null));
                return result;
            }
        }
        boolean stores = !"delete".equals(type) && isStoring(type);
        if (stores) {
            for (DynamicObject o : objs) {
                Store.assignIds(o);
            }
        }
        try (TXHandle tx = TX.required()) {
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, objs);
                plugins.forEach(p -> p.beginOperationTransaction(begin));
                perform(type, entityName, objs);
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, objs);
                plugins.forEach(p -> p.endOperationTransaction(end));
            } catch (RuntimeException e) {
                tx.markRollback();
                result.addErrorInfo(new OperateErrorInfo(e.getMessage(), null));
                return result;
            }
        }
        for (DynamicObject o : objs) {
            result.getSuccessPkIds().add(o.getPkValue());
        }
        return result;
    }

    private static boolean isStoring(String type) {
        switch (type) {
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
            case "enable":
            case "disable":
                return true;
            default:
                return false;
        }
    }

    private static void perform(String type, String entityName, DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            switch (type) {
                case "submit":
                    setStatus(o, "B");
                    break;
                case "audit":
                    setStatus(o, "C");
                    break;
                case "unaudit":
                    setStatus(o, "A");
                    break;
                case "enable":
                    setIfPresent(o, "enable", "1");
                    break;
                case "disable":
                    setIfPresent(o, "enable", "0");
                    break;
                case "delete":
                    Store.delete(entityName, o.getPkValue());
                    continue;
                default:
                    break;
            }
            if (isStoring(type)) {
                Store.save(o);
            }
        }
    }

    private static void setStatus(DynamicObject o, String status) {
        setIfPresent(o, o.containsProperty("billstatus") ? "billstatus" : "status", status);
    }

    private static void setIfPresent(DynamicObject o, String field, Object value) {
        if (o.containsProperty(field)) {
            o.set(field, value);
        }
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("插件类无法创建: " + className, e);
        }
    }
}
