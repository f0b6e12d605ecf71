package com.maven.mavenflip.model.neoflipND;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The articles of an edition as the text-mode service sends them:
 * &lt;materias&gt;&lt;materia&gt;…&lt;/materia&gt;…&lt;/materias&gt;.
 */
@Root(name = "materias", strict = false)
public class AppModel {

    /**
     * required = false: when a document has no materia, subjects stays null rather than an empty
     * list.
     */
    @ElementList(entry = "materia", inline = true, required = false)
    private List<Subject> subjects;

    public List<Subject> getSubjects() {
        return subjects;
    }
}
