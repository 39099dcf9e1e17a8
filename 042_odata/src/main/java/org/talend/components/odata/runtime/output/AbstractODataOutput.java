/*
 * Turns a component configuration of type T into an OData output step. The constructor builds an
 * anonymous AbstractODataProcessor whose translateConfig calls back into this class. The init and
 * onNext lifecycle hooks only forward to that processor, so a subclass supplies just the mapping
 * from T to ODataOutputConfiguration.
 */
package org.talend.components.odata.runtime.output;

import java.io.Serializable;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.odata.service.ODataI18N;
import org.talend.components.odata.service.ODataService;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.processor.ElementListener;
import org.talend.sdk.component.api.processor.Input;
import org.talend.sdk.component.api.record.Record;

@Slf4j
public abstract class AbstractODataOutput<T> implements Serializable {
    
    private final AbstractODataProcessor<T> runtime;
    
    public AbstractODataOutput(@Option("config") final T configuration,
                               final ODataService oDataService,
                               final ODataI18N i18N) {
        // The processor's constructor calls translateConfig at once, so the subclass override runs
        // inside this constructor, before any field the subclass itself declares has been
        // assigned.
        this.runtime = new AbstractODataProcessor<T>(configuration, oDataService, i18N) {
            @Override
            public ODataOutputConfiguration translateConfig(T config) {
                return AbstractODataOutput.this.translateConfig(config);
            }
        };
    }
    
    @PostConstruct
    public void init() {
        runtime.init();
    }
    
    @ElementListener
    public void onNext(@Input final Record inputRecord) {
        runtime.onNext(inputRecord);
    }
    
    public abstract ODataOutputConfiguration translateConfig(T config);
    
}
