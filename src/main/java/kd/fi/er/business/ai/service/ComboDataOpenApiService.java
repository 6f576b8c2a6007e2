/*
 * Returns the selectable options of a combo field as value/name DTOs, read through either an
 * existing form view found by page id or a temporary view built for the entity type.
 * queryComboData first tries the combo control's client state and falls back to the field's
 * metadata only when that state cannot be read. It closes the view only when it built that view
 * itself. initFormView and destroyFormView let a caller keep one view alive across requests under
 * its page id and close it later. Views built here get plugin listeners registered, the applier
 * set when given, and after-bind-data fired before use.
 */
package kd.fi.er.business.ai.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.fi.er.business.ai.service.dto.ComboDataDTO;
import kd.fi.er.business.utils.ErAIUtils;

/**
 * 下拉列表数据接口
 * 支持外部统一传递pageId
 */
public class ComboDataOpenApiService {

    private static final Log logger = LogFactory.getLog(ComboDataOpenApiService.class);

    /**
     * 初始化 view，创建 viewState（支持跨请求复用）
     */
    public String initFormView(String entityType, Long userId) {
        // createFormView swallows its own exceptions and returns null, so a failed build gives a
        // null page id rather than an exception.
        IFormView view = createFormView(entityType, userId);
        return view != null ? view.getPageId() : null;
    }

    /**
     * 销毁 view
     */
    public void destroyFormView(String pageId) {
        // A null, empty or whitespace-only page id does nothing, so no session lookup is
        // attempted.
        if (pageId == null || pageId.trim().isEmpty()) {
            return;
        }
        // getViewByPageId returns null when the lookup fails and closeView ignores null, so an
        // unknown page id ends quietly.
        closeView(getViewByPageId(pageId));
    }

    /**
     * 查询动态下拉列表的枚举值
     * 优先从viewState获取数据，如无则从ComboProp元数据获取
     *
     * @param comboFieldName 下拉列表字段名
     * @param entityType     实体类型
     * @param pageId         页面唯一标识（可选），为空则新建view
     * @return key-value下拉列表数据
     */
    public List<ComboDataDTO> queryComboData(String comboFieldName, String entityType, String pageId, Long userId) {
        // Ownership flag: only a view built by this call is closed afterwards; a view found by
        // page id belongs to the caller and stays open for reuse.
        boolean viewCreatedHere = false;
        // A blank page id and a failed lookup both yield null here, so both fall through to
        // building a fresh view.
        IFormView view = resolveView(pageId);
        if (view == null) {
            view = createFormView(entityType, userId);
            viewCreatedHere = true;
        }
        // Reached only when the lookup and the fresh build have both failed.
        if (view == null) {
            logger.error("无法获取表单视图, entityType={}, pageId={}", entityType, pageId);
            return Collections.emptyList();
        }

        try {
            return readComboData(view, comboFieldName);
        } finally {
            if (viewCreatedHere) {
                closeView(view);
            }
        }
    }

    /**
     * 读取下拉列表数据
     * 1. 优先从viewState中读取下拉列表数据
     * 2. viewState无数据时，从ComboProp元数据读取
     */
    private List<ComboDataDTO> readComboData(IFormView view, String comboFieldName) {
        // 尝试从viewState中读取
        List<ComboDataDTO> result = readFromViewState(view, comboFieldName);
        // Null means the view state could not be read at all; an empty list is a valid answer and
        // is returned without the metadata fallback.
        if (result != null) {
            logger.info("从viewState读取到下拉列表数据, comboFieldName={}, size={}", comboFieldName, result.size());
            return result;
        }

        // viewState无数据，从ComboProp元数据读取
        logger.info("viewState无数据，从ComboProp元数据读取, comboFieldName={}", comboFieldName);
        return readFromComboProp(view, comboFieldName);
    }

    /**
     * 从viewState中读取ComboEdit控件的下拉列表数据
     * 数据格式：[key, translateName, operation, isItemVisible, ...]，索引4为true的项跳过
     */
    private List<ComboDataDTO> readFromViewState(IFormView view, String comboFieldName) {
        try {
            // Each missing or unexpected piece returns null instead of throwing, which makes
            // readComboData fall back to metadata.
            IClientViewProxy viewProxy = view.getService(IClientViewProxy.class);
            if (viewProxy == null) {
                return null;
            }

            Object controlMetaState = viewProxy.getControlMetaState(comboFieldName);
            if (!(controlMetaState instanceof Map<?, ?>)) {
                return null;
            }

            // The control state is a map whose "st" entry holds the option store, one list per
            // option.
            Object storeData = ((Map<?, ?>) controlMetaState).get("st");
            if (!(storeData instanceof List<?>)) {
                return null;
            }

            List<Object> viewStateList = (List<Object>) storeData;
            // An empty store returns an empty list, not null, so the metadata is not consulted.
            if (viewStateList.isEmpty()) {
                return Collections.emptyList();
            }

            List<ComboDataDTO> result = new ArrayList<>(viewStateList.size());
            for (Object itemObj : viewStateList) {
                if (!(itemObj instanceof List<?>)) {
                    continue;
                }
                List<Object> itemData = (List<Object>) itemObj;
                if (itemData.isEmpty()) {
                    continue;
                }

                // An option is dropped when its fourth element is Boolean.FALSE or its fifth is
                // Boolean.TRUE; shorter or non-Boolean entries pass, e.g. ["A", name, op, false]
                // is dropped while ["B", name] is kept.
                if (itemData.size() > 3 && Boolean.FALSE.equals(itemData.get(3))) {
                    continue;
                }
                if (itemData.size() > 4 && Boolean.TRUE.equals(itemData.get(4))) {
                    continue;
                }

                ComboDataDTO dto = new ComboDataDTO();
                // The value is the first element as text; a null first element gives a null value.
                dto.setValue(itemData.get(0) != null ? itemData.get(0).toString() : null);
                // The name is set only when the second element is a LocaleString; otherwise the
                // DTO keeps no name.
                if (itemData.size() > 1 && itemData.get(1) instanceof LocaleString) {
                    dto.setName(((LocaleString) itemData.get(1)).getLocaleValue());
                }
                result.add(dto);
            }
            return result;
        } catch (Exception e) {
            // Any failure while reading the state is logged and turned into null, which triggers
            // the metadata fallback.
            logger.warn("从viewState读取ComboEdit数据异常, comboFieldName={}", comboFieldName, e);
            return null;
        }
    }

    /**
     * 从ComboProp元数据读取下拉列表数据
     */
    private List<ComboDataDTO> readFromComboProp(IFormView view, String comboFieldName) {
        // The field is resolved against the entity type of the view's own data model.
        MainEntityType mainEntityType = view.getModel().getDataEntityType();

        ComboProp comboProp = resolveComboProp(mainEntityType, comboFieldName);
        if (comboProp == null) {
            logger.error("无法解析下拉列表字段的ComboProp, comboFieldName={}", comboFieldName);
            return Collections.emptyList();
        }

        List<ValueMapItem> comboItems = comboProp.getComboItems();
        // Null and empty option lists both give an empty result.
        if (comboItems == null || comboItems.isEmpty()) {
            logger.info("下拉列表枚举值为空, comboFieldName={}", comboFieldName);
            return Collections.emptyList();
        }

        List<ComboDataDTO> result = new ArrayList<>(comboItems.size());
        for (ValueMapItem item : comboItems) {
            // Options not marked visible are left out.
            if (!item.isItemVisible()) {
                continue;
            }
            ComboDataDTO dto = new ComboDataDTO();
            dto.setValue(item.getValue());
            // Options without a name still appear, with a null name.
            dto.setName(item.getName() != null ? item.getName().getLocaleValue() : null);
            result.add(dto);
        }
        return result;
    }

    /**
     * 根据pageId或首次创建获取form view
     */
    private IFormView resolveView(String pageId) {
        // Only a page id with non-whitespace text is looked up.
        if (pageId != null && !pageId.trim().isEmpty()) {
            return getViewByPageId(pageId);
        }
        // 首次调用，由调用方负责创建
        return null;
    }

    IFormView getViewByPageId(String pageId) {
        // Any exception from the session lookup or listener registration is logged and gives null,
        // so queryComboData builds a new view instead.
        try {
            IFormView view = SessionManager.getCurrent().getView(pageId);
            FormViewPluginProxy pluginProxy = view.getService(FormViewPluginProxy.class);
            if (pluginProxy != null) {
                // Registers plugin listeners on the view fetched for this request, as is done for
                // newly built views.
                pluginProxy.fireRegisterListener(new EventObject(view));
            }
            return view;
        } catch (Exception e) {
            logger.warn("根据pageId获取view失败, pageId={}", pageId, e);
            return null;
        }
    }

    /**
     * Order matters: listeners are registered before the applier is set, and after-bind-data is
     * fired last so plugins see the applier value.
     */
    IFormView createFormView(String entityType, Long userId) {
        IFormView view = null;
        try {
            // Obtains a view for the given entity type from ErAIUtils; a null result ends the
            // build at once.
            view = ErAIUtils.getAddView(entityType);
            if (view == null) {
                return null;
            }

            FormViewPluginProxy pluginProxy = view.getService(FormViewPluginProxy.class);
            if (pluginProxy != null) {
                pluginProxy.fireRegisterListener(new EventObject(view));
            }

            // The applier is set only when a user id is given and the model has an applier
            // property; other entities are left untouched.
            if (userId != null) {
                IDataModel model = view.getModel();
                if (model.getProperty("applier") != null) {
                    model.setValue("applier", userId);
                }
            }

            // Called for its effect on the view; the returned value is not used.
            view.getActionResult();

            if (pluginProxy != null) {
                pluginProxy.fireAfterBindData(new EventObject(view));
            }
            return view;
        } catch (Exception e) {
            logger.error("创建表单视图异常, entityType={}", entityType, e);
            // Closes a partly built view so a failure does not leave it open; closeView handles
            // the null case when the build never got a view.
            closeView(view);
            return null;
        }
    }

    /**
     * Close errors are only logged, so a call from a finally block cannot replace the result or
     * exception already in flight.
     */
    void closeView(IFormView view) {
        try {
            if (view != null) {
                view.close();
            }
        } catch (Exception e) {
            logger.warn("关闭表单视图异常", e);
        }
    }

    /**
     * 解析下拉列表字段的ComboProp元数据
     * 支持主表字段和分录字段
     */
    ComboProp resolveComboProp(MainEntityType mainEntityType, String comboFieldName) {
        // Tries the header field first and then each entity from getAllEntities; the first combo
        // property found wins.
        try {
            // 先尝试主表字段
            IDataEntityProperty prop = mainEntityType.getProperty(comboFieldName);
            if (prop instanceof ComboProp) {
                return (ComboProp) prop;
            }

            // 再尝试分录中的字段
            Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
            // When several entries share the field name, the map's iteration order decides which
            // entry's property is returned.
            for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
                try {
                    IDataEntityProperty subProp = entry.getValue().getProperty(comboFieldName);
                    if (subProp instanceof ComboProp) {
                        return (ComboProp) subProp;
                    }
                } catch (Exception ignored) {
                    // 忽略单个分录的解析异常，继续查找下一个分录
                }
            }
            // Null when no entity has a combo property of that name, including when the name
            // belongs to a non-combo field.
            return null;
        } catch (Exception e) {
            logger.error("解析ComboProp异常, comboFieldName={}", comboFieldName, e);
            return null;
        }
    }
}
