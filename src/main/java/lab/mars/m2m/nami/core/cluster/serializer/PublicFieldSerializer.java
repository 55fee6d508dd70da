/*
 * Narrows Kryo's field serialization to fields that are public, have a bean getter, or carry
 * @NamiSerializable. Every other field is dropped when the cached field list is built, so it is
 * neither written nor read.
 */
package lab.mars.m2m.nami.core.cluster.serializer;

import com.esotericsoftware.kryo.serializers.FieldSerializer;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

import lab.mars.m2m.nami.core.cluster.serializer.annotation.NamiSerializable;

import org.apache.commons.beanutils.PropertyUtils;

public class PublicFieldSerializer extends FieldSerializer {
    /**
     * Holds the names of properties that have a read method, found through PropertyUtils. It stays
     * null until the first initialization.
     */
    private Set<String> fieldsHasGetter;

    public PublicFieldSerializer(com.esotericsoftware.kryo.Kryo kryo, Class type) {
        super(kryo, type);
    }

    @Override
    public void initializeCachedFields() {
        CachedField[] fields = getFields();

        // Getter names are collected once per serializer, skipping the class property that
        // getClass yields.
        if (fieldsHasGetter == null) {
            fieldsHasGetter = new HashSet<>();

            PropertyDescriptor[] descriptors = PropertyUtils.getPropertyDescriptors(getType());

            for (PropertyDescriptor descriptor : descriptors) {
                if (null == descriptor.getReadMethod() || descriptor.getName().equals("class"))
                    continue;
                fieldsHasGetter.add(descriptor.getName());
            }
        }

        int n = fields.length;
        for (int i = 0; i < n; ++i) {
            final Field field = fields[i].getField();
            int modifiers = field.getModifiers();
            // Matching is by name: a private a with getA() stays, a private b with no getter goes,
            // and a public c and an annotated private d both stay.
            if (!Modifier.isPublic(modifiers)
                    && !fieldsHasGetter.contains(field.getName())
                    && field.getAnnotation(NamiSerializable.class) == null
                    ) {
                super.removeField(fields[i]);
            }
        }
        removedFields.clear();
    }
}
