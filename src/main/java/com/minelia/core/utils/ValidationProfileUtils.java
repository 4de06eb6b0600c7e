/*
 * Uses Hibernate Validator's metadata to describe which constraints apply to each field of a bean
 * class, including fields of nested beans and of list elements, as one flat serializable list.
 * getValidationProfile starts a recursive walk over the class and its superclasses, which matches
 * the field-level MetaConstraints to each declared field. The walk then descends into fields whose
 * type, or list element type, is itself a bean. Each constraint becomes a Constraint holding the
 * annotation's simple name and its attribute values as strings. These are grouped in a
 * FieldValidation with a dotted qualified name and a coarse field type.
 */
package com.minelia.core.utils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.Validation;
import javax.validation.Validator;

import org.apache.commons.lang3.ClassUtils;
import org.hibernate.validator.internal.engine.ValidatorImpl;
import org.hibernate.validator.internal.metadata.BeanMetaDataManager;
import org.hibernate.validator.internal.metadata.aggregated.BeanMetaData;
import org.hibernate.validator.internal.metadata.core.MetaConstraint;
import org.hibernate.validator.internal.metadata.location.ConstraintLocation.ConstraintLocationKind;

public class ValidationProfileUtils {

    /**
     * Built during class initialisation. If the reflective read fails, the IllegalStateException
     * makes loading this class fail.
     */
    private static final BeanMetaDataManager BEAN_META_DATA_MANAGER = getBeanMetaDataManager();

    /**
     * Fields without constraints are left out of the profile, but the beans nested under them are
     * still searched.
     */
    public static ValidationProfile getValidationProfile(Class<?> clazz) {
        ValidationProfile profile = new ValidationProfile();
        buildValidationProfile(clazz, profile, null, List.class.isAssignableFrom(clazz));
        return profile;
    }

    /**
     * parentName is the qualified name of the field that led here, or null at the top. parentType
     * tells whether that field was a list, which selects the [] separator.
     */
    private static void buildValidationProfile(Class<?> clazz, ValidationProfile profile, String parentName,
            boolean parentType) {
        // Metadata is looked up once for the class being walked and then filtered per declared
        // type below.
        BeanMetaData<?> beanMetaData = BEAN_META_DATA_MANAGER.getBeanMetaData(clazz);
        for (Class<?> type = clazz; type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // an inner class's synthetic field holds its outer instance, which is no bean field
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                // fields of a list's elements are named after the list, e.g. items[].code
                String qualifiedName = parentName == null ? field.getName()
                        : parentName + (parentType ? "[]." : ".") + field.getName();
                FieldValidation fieldValidation = new FieldValidation(field.getName(), field.getType(), qualifiedName);
                for (MetaConstraint<?> metaConstraint : beanMetaData.getMetaConstraints()) {
                    // Only field constraints count; getter and class-level ones are skipped. Both
                    // a class and its superclasses are visited, so the declaring-class check stops
                    // a constraint on a superclass field from being attached to a same-named
                    // subclass field.
                    if (metaConstraint.getConstraintLocationKind() == ConstraintLocationKind.FIELD
                            && metaConstraint.getLocation().getDeclaringClass() == type
                            && metaConstraint.getLocation().getConstrainable().getName().equals(field.getName())) {
                        fieldValidation.getConstraints().add(new Constraint(metaConstraint));
                    }
                }
                if (!fieldValidation.getConstraints().isEmpty()) {
                    profile.getFieldValidations().add(fieldValidation);
                }
                // A List field recurses into its element type, and any other field into its own
                // type; isBean then filters both.
                boolean listField = List.class.isAssignableFrom(field.getType());
                Class<?> nestedType = listField ? getListElementType(field) : field.getType();
                if (nestedType != null && isBean(nestedType)) {
                    // Names accumulate as the walk descends. For example, a field items of type
                    // List<Item>, where Item has a bean field sku that has a field code, yields
                    // items, then items[].sku, then items[].sku.code.
                    buildValidationProfile(nestedType, profile, qualifiedName, listField);
                }
            }
        }
    }

    /**
     * Returns the element class of a List<X> field. A raw List, or a wildcard or type-variable
     * argument, gives null, so no recursion happens for it.
     */
    private static Class<?> getListElementType(Field field) {
        if (field.getGenericType() instanceof ParameterizedType) {
            Type elementType = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
            return elementType instanceof Class ? (Class<?>) elementType : null;
        }
        return null;
    }

    /**
     * Primitives, enums, arrays and any class whose name starts with java (so java.* and javax.*
     * types) are treated as leaf values rather than beans.
     */
    private static boolean isBean(Class<?> clazz) {
        return !clazz.isPrimitive() && !clazz.isEnum() && !clazz.isArray() && !clazz.getName().startsWith("java");
    }

    /**
     * Hibernate Validator's metadata of the default validator, which holds the MetaConstraints of
     * each bean class.
     */
    private static BeanMetaDataManager getBeanMetaDataManager() {
        Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
        try {
            // The manager is held in a private field of Hibernate's ValidatorImpl, so it is read
            // by reflection. This needs the default validator to be that implementation.
            Field managerField = ValidatorImpl.class.getDeclaredField("beanMetaDataManager");
            managerField.setAccessible(true);
            return (BeanMetaDataManager) managerField.get(validator);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to read Hibernate Validator's metadata", e);
        }
    }

    /**
     * Serializable view of one constraint annotation.
     */
    public static class Constraint implements Serializable {

        private static final long serialVersionUID = 2825588603745006587L;

        private String name;
        private Map<String, Object> properties = new HashMap<>();

        public Constraint() {

        }

        public Constraint(MetaConstraint<?> metaConstraint) {
            Class<?> annotationType = metaConstraint.getDescriptor().getAnnotation().annotationType();
            this.name = annotationType.getSimpleName();
            // each annotation attribute becomes a property, keyed by its name
            for (Method method : annotationType.getDeclaredMethods()) {
                try {
                    this.properties.put(method.getName(),
                            method.invoke(metaConstraint.getDescriptor().getAnnotation(), (Object[]) null).toString());
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public String toString() {
            return "Constraint [name=" + name + ", properties=" + properties + "]";
        }

    }

    public static class FieldValidation implements Serializable {

        private static final long serialVersionUID = -910699269535633833L;

        /**
         * Coarse kind of a field, derived from its Java type by getType.
         */
        public enum FieldType {
            LIST, NUMBER, TEXT, BOOLEAN, DATE;

        }

        private String fieldName;
        private FieldType fieldType;
        private String qualifiedName;
        private List<Constraint> constraints = new ArrayList<>();

        public FieldValidation() {

        }

        public FieldValidation(String name, Class<?> fieldClazz, String qualifiedName) {
            this.fieldName = name;
            this.qualifiedName = qualifiedName;
            // Can be null when the type matches no FieldType.
            this.fieldType = getType(fieldClazz);
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public FieldType getFieldType() {
            return fieldType;
        }

        public void setFieldType(FieldType fieldType) {
            this.fieldType = fieldType;
        }

        public String getQualifiedName() {
            return qualifiedName;
        }

        public void setQualifiedName(String qualifiedName) {
            this.qualifiedName = qualifiedName;
        }

        public List<Constraint> getConstraints() {
            return constraints;
        }

        public void setConstraints(List<Constraint> constraints) {
            this.constraints = constraints;
        }

        /**
         * Primitives are boxed first, so int maps like Integer to NUMBER. The checks run in the
         * order NUMBER, TEXT, BOOLEAN, LIST, DATE, where DATE covers java.util.Date and java.time
         * types such as LocalDate. Anything else, such as char, an array or a nested bean, gives
         * null.
         */
        private FieldType getType(Class<?> clazz) {
            clazz = ClassUtils.primitiveToWrapper(clazz);
            if (Number.class.isAssignableFrom(clazz)) {
                return FieldType.NUMBER;
            } else if (String.class.isAssignableFrom(clazz)) {
                return FieldType.TEXT;
            } else if (Boolean.class.isAssignableFrom(clazz)) {
                return FieldType.BOOLEAN;
            } else if (List.class.isAssignableFrom(clazz)) {
                return FieldType.LIST;
            } else if (Date.class.isAssignableFrom(clazz) || Temporal.class.isAssignableFrom(clazz)) {
                return FieldType.DATE;
            }
            return null;
        }

        @Override
        public String toString() {
            return "FieldValidation [fieldName=" + fieldName + ", fieldType=" + fieldType + ", qualifiedName="
                    + qualifiedName + ", constraints=" + constraints + "]";
        }
    }

    public static class ValidationProfile implements Serializable {

        private static final long serialVersionUID = -2040869538283785931L;

        /**
         * Constrained fields appear in visiting order: a subclass's fields come before its
         * superclass's, and a nested bean's fields follow right after the field that holds it.
         */
        private List<FieldValidation> fieldValidations = new ArrayList<>();

        public ValidationProfile() {

        }

        public List<FieldValidation> getFieldValidations() {
            return fieldValidations;
        }

        public void setFieldValidations(List<FieldValidation> fieldValidations) {
            this.fieldValidations = fieldValidations;
        }

        public String toString() {
            return "ValidationProfile [fieldValidations=" + fieldValidations + "]";
        }
    }

}
