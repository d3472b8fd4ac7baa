/*
 * Collects the diagnoses of one activity grouped by category id, together with a second,
 * result-only view of the same data. addCategory registers a category and gives it an empty
 * diagnosis list. addDiagnosis files each diagnosis under its category key and, when it has a
 * result, also under diagnosesWithResult. It also adds the matching Category to
 * categoriesWithDiagnoses, but only if that category was already added with addCategory, so
 * categories must be registered before their diagnoses.
 */
package es.talvera.android.oneclick.pojo.schamanws;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Activity {

    private String id;
    private Boolean complete;
    private Date timestamp;
    private List<Category> categories;
    private List<Category> categoriesWithDiagnoses;
    private Map<String, List<Diagnosis>> diagnoses;
    private Map<String, List<Diagnosis>> diagnosesWithResult;
    private String urlSurveyNoOk;

    public Activity() {
        this.categories = new ArrayList<Category>();
        this.categoriesWithDiagnoses = new ArrayList<Category>();
        this.diagnoses = new HashMap<String, List<Diagnosis>>();
        this.diagnosesWithResult = new HashMap<String, List<Diagnosis>>();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Boolean getComplete() {
        return complete;
    }

    public void setComplete(Boolean complete) {
        this.complete = complete;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public List<Category> getCategories() {
        return categories;
    }

    /**
     * An existing list for this id is kept, so diagnoses filed before the category was added are
     * not lost.
     */
    public void addCategory(Category category) {
        this.categories.add(category);

        if(!this.diagnoses.containsKey(category.getId()))
            this.diagnoses.put(category.getId(), new ArrayList<Diagnosis>());
    }

    public List<Category> getCategoriesWithDiagnoses() {
        return categoriesWithDiagnoses;
    }

    public Map<String, List<Diagnosis>> getDiagnoses() {
        return diagnoses;
    }

    public Map<String, List<Diagnosis>> getDiagnosesWithResult() {
        return diagnosesWithResult;
    }

    /**
     * A diagnosis whose category was never registered still gets its own list in both maps. It
     * simply never adds a category to categoriesWithDiagnoses.
     */
    public void addDiagnosis(Diagnosis diagnosis) {

        // Se añade el diagnóstico a la lista de diagnósticos de la actividad
        if(!this.diagnoses.containsKey(diagnosis.getCategory()))
            this.diagnoses.put(diagnosis.getCategory(), new ArrayList<Diagnosis>());

        this.diagnoses.get(diagnosis.getCategory()).add(diagnosis);

        // Sólo guarda los diagnósticos con resultado
        if(diagnosis.getResult() != null) {

            // Se añade la categoría a la lista de categorías con resultados
            Category categoryToAdd = null;
            // A linear search by id that takes the first category whose id equals the diagnosis
            // category.
            for (Category category : this.getCategories()) {

                if (category.getId().equals(diagnosis.getCategory())) {
                    categoryToAdd = category;
                    break;
                }
            }

            // Si la categoría existe y aún no está en la lista se añade
            if (categoryToAdd != null && !this.categoriesWithDiagnoses.contains(categoryToAdd))
                this.categoriesWithDiagnoses.add(categoryToAdd);

            // Y también se añade el diagnóstico a la lista de diagnósticos con resultado
            if (!this.diagnosesWithResult.containsKey(diagnosis.getCategory()))
                this.diagnosesWithResult.put(diagnosis.getCategory(), new ArrayList<Diagnosis>());

            this.diagnosesWithResult.get(diagnosis.getCategory()).add(diagnosis);
        }
    }

    public String getUrlSurveyNoOk() {
        return urlSurveyNoOk;
    }

    public void setUrlSurveyNoOk(String urlSurveyNoOk) {
        this.urlSurveyNoOk = urlSurveyNoOk;
    }
}
