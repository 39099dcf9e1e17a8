/*
 * Registers an input (@Emitter) Talend component named "List"; the class adds only annotations and
 * a constructor, so whatever it emits comes entirely from AbstractBoxList.
 */
package org.talend.components.box.list;

import org.talend.components.box.service.BoxService;
import org.talend.components.box.service.I18n;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.input.Emitter;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version
@Icon(value = Icon.IconType.CUSTOM, custom = "BoxList")
@Emitter(name = "List")
@Documentation("Box List component.")
public class BoxList extends AbstractBoxList {

    /**
     * Unlike the Copy, Delete, Get and Put runners, this emitter also receives a
     * RecordBuilderFactory, the SDK service for creating records, and forwards it with the other
     * injected arguments to AbstractBoxList.
     */
    public BoxList(final BoxListConfiguration configuration, final I18n i18n, final RecordBuilderFactory factory,
            final BoxService boxService) {
        super(configuration, i18n, factory, boxService);
    }

}
