package cz.tortalin.zw.icant.util;

import javax.faces.context.FacesContext;

/**
 * Pristup k objektum JSF scope.
 */
public class ScopeUtils {

    /**
     * @return objekt session s danym jmenem, nebo null
     */
    public static Object getScopedObject(String name) {
        // Needs a current FacesContext, as inside a JSF request or with IcantDatabase.Faces in the
        // tests.
        return FacesContext.getCurrentInstance().getExternalContext().getSessionMap().get(name);
    }
}
