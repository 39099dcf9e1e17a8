/*
 * Tells the component manager which annotation classes and which native-binding package to load
 * from the container's class loader rather than from each component, through one stream-returning
 * hook. The nine annotation types here are the same ones the enrichers in this package read, so
 * components and enrichers refer to the same class definitions.
 */
package org.talend.components.customizer;

import java.util.stream.Stream;

import org.talend.components.extensions.AcceptedFields;
import org.talend.components.extensions.ClearMatchingType;
import org.talend.components.extensions.DataMapperWidget;
import org.talend.components.extensions.FieldToProcess;
import org.talend.components.extensions.Function;
import org.talend.components.extensions.MaskDataList;
import org.talend.components.extensions.RequiredMetadata;
import org.talend.components.extensions.RequiredRowId;
import org.talend.components.extensions.SinglePartition;
import org.talend.sdk.component.runtime.manager.ComponentManager;

public class EnterpriseConnectorsExtCustomizer implements ComponentManager.Customizer {

    @Override
    public Stream<String> containerClassesAndPackages() {
        // A new stream is built on each call. Annotation entries come from Class.getName, so
        // renaming an annotation keeps them in step, but the package entry is a literal string
        // that must be edited by hand.
        return Stream
                .of(Function.class.getName(), FieldToProcess.class.getName(), SinglePartition.class.getName(),
                        AcceptedFields.class.getName(), RequiredMetadata.class.getName(), RequiredRowId.class.getName(),
                        DataMapperWidget.class.getName(), MaskDataList.class.getName(), ClearMatchingType.class.getName(),
                        getJcrfNativeLibraryPackageFQN());
    }

    /**
     * Package of the CRFSuite native binding, declared as a container package.
     *
     * @return the package name
     */
    private String getJcrfNativeLibraryPackageFQN() {
        // Kept as a literal rather than derived from a class, so nothing here checks that the
        // package exists on the class path.
        return "third_party.org.chokkan.crfsuite";
    }
}
