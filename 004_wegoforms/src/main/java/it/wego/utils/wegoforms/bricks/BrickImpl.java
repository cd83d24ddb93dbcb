/*
 * Holds one brick's properties as plain fields. Lombok's @Data generates the getters, setters,
 * equals, hashCode and toString for every field, so two instances with equal field values compare
 * equal. The Brick identity comes from the id field through getBrickId.
 */
package it.wego.utils.wegoforms.bricks;

import java.math.BigDecimal;

import lombok.Data;

/**
 * The baked brick BrickStove writes: every whitelisted property, plus id and parentId.
 */
@Data
public class BrickImpl implements Brick {

    private String id;
    private String parentId;
    private String containerId;
    private Boolean disowned;

    private String name;
    private String label;
    private String value;
    private String tooltip;
    private String data;
    private String format;
    private String condition;
    private String description;

    private String replace;
    private String placeholderLabel;

    private String dataParameter;
    private String valueParameter;
    private String referenceName;

    private String htmlClasses;
    private String templateName;
    private String templateType;
    private String templateData;
    private String templateConfiguration;
    private String componentEditor;
    private String simpleComponentEditor;
    private String editorIcon;
    private String editorClass;

    /**
     * These numeric properties are BigDecimal, so ordering values and limits keep their decimal
     * digits exactly. Boxed types are used throughout, so any property can stay null when it is
     * unset.
     */
    private BigDecimal ordering;
    private BigDecimal loadOrdering;
    private BigDecimal min;
    private BigDecimal max;
    private BigDecimal precision;

    private Integer row;
    private Integer col;
    private Integer rowspan;
    private Integer colspan;

    private Boolean sortData;
    private Boolean excluded;
    private Boolean readonly;
    private Boolean disabled;
    private Boolean hidden;
    private Boolean editable;
    private Boolean reusable;
    private Boolean confirm;
    private Boolean defaultable;
    private Boolean forceUppercase;
    private Boolean disableCopyAndPaste;
    private Boolean skipComponentsInheritance;

    private String defaultValue;
    private Boolean required;
    private String equalTo;
    private String regexp;

    private Object _ANONYMOUS_;

    @Override
    public String getBrickId() {
        return id;
    }

}
