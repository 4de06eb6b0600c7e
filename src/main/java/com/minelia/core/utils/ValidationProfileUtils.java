package com.minelia.core.utils;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.validator.internal.metadata.core.MetaConstraint;

public class ValidationProfileUtils {

    public static ValidationProfile getValidationProfile(Class<?> clazz) {
        ValidationProfile profile = new ValidationProfile();
        buildValidationProfile(clazz, profile, null, List.class.isAssignableFrom(clazz));
        return profile;
    }

    private static void buildValidationProfile(Class<?> clazz, ValidationProfile profile, String parentName,
            boolean parentType) {
    }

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

        private FieldType getType(Class<?> clazz) {
            if (Number.class.isAssignableFrom(clazz)) {
                return FieldType.NUMBER;
            } else if (String.class.isAssignableFrom(clazz)) {
                return FieldType.TEXT;
            } else if (Boolean.class.isAssignableFrom(clazz)) {
                return FieldType.BOOLEAN;
            } else if (List.class.isAssignableFrom(clazz)) {
                return FieldType.LIST;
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
