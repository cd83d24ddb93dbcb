/*
 * Read-only view of a form brick's attributes, grouped by kind. BrickRepository's stove fills an
 * implementation by copying each whitelisted bean property by name from a wet record. Where the
 * record lacks a value, it takes the parent brick's value instead.
 */
package it.wego.utils.wegoforms.bricks;

import java.math.BigDecimal;

/**
 * A brick with full range of attributes.
 */
public interface Brick {

    /* DSW-related attributes */
    
    public String getId();
    public String getReferenceName();
    /**
     * Written by the stove as the parent's absolute id, after resolving the record's parentId
     * through the repository namespace; an unknown parent makes cooking fail.
     */
    public String getParentId();
    /**
     * Not inherited from a parent; the JSON pond sets it to the id of the record whose components
     * array nests this one.
     */
    public String getContainerId();
    public Boolean getDisowned();

    /* Basic attributes */

    public String getName();
    public String getLabel();
    public String getValue();
    public String getTooltip();
    public String getData();
    public String getFormat();
    public String getCondition();
    public String getDescription();

    /* Bits and bobs */

    public String getReplace();
    public String getPlaceholderLabel();

    /* Editor-related attributes */

    public String getDataParameter();

    public String getValueParameter();

    /* View-related attributes */

    public String getHtmlClasses();
    public String getTemplateName();
    public String getTemplateType();
    public String getTemplateData();
    public String getTemplateConfiguration();
    public String getComponentEditor();
    public String getSimpleComponentEditor();
    public String getEditorIcon();
    public String getEditorClass();

    /* Metric attributes */

    public BigDecimal getOrdering();
    public BigDecimal getLoadOrdering();
    /**
     * JSON numbers arrive as Gson numbers and are converted from their text to the property's type
     * before being set.
     */
    public BigDecimal getMin();
    public BigDecimal getMax();
    public BigDecimal getPrecision();

    /* Positional attributes */

    public Integer getRow();
    public Integer getCol();
    public Integer getRowspan();
    public Integer getColspan();

    /* Simple boolean attributes */

    public Boolean getSortData();
    public Boolean getExcluded();
    public Boolean getReadonly();
    public Boolean getDisabled();
    public Boolean getHidden();
    public Boolean getEditable();
    /**
     * Not inherited from a parent brick, unlike most other whitelisted attributes.
     */
    public Boolean getReusable();
    public Boolean getConfirm();
    public Boolean getDefaultable();
    public Boolean getForceUppercase();
    public Boolean getDisableCopyAndPaste();
    public Boolean getSkipComponentsInheritance();

    /* Value-storing attributes */

    public String getDefaultValue();
    public String getBrickId();
    public Boolean getRequired();
    public String getEqualTo();
    public String getRegexp();

}
