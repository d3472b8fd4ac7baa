/*
 * Holds a CPU's name and its maximum, minimum and current frequencies as nullable Integers, and
 * renders them as multi-line text.
 */
package es.talvera.android.oneclick.pojo.cpu;

public class CPU {

    private String nombre;
    private Integer frecuenciaMax, frecuenciaMin, frecuenciaActual;

    public CPU () {

    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public Integer getFrecuenciaMax()
    {
        return frecuenciaMax;
    }

    public void setFrecuenciaMax(Integer maxfr)
    {
        frecuenciaMax = maxfr;
    }

    public Integer getFrecuenciaMin()
    {
        return frecuenciaMin;
    }

    public void setFrecuenciaMin(Integer minfr)
    {
        frecuenciaMin = minfr;
    }

    public Integer getFrecuenciaActual()
    {
        return frecuenciaActual;
    }

    public void setFrecuenciaActual(Integer actualfr)
    {
        frecuenciaActual = actualfr;
    }

    @Override
    public String toString() {
        // The leading newline puts each CPU on a fresh line when several are appended one after
        // another.
        final StringBuilder sb = new StringBuilder("\nCPU{");
        sb.append("nombre='").append(nombre).append('\n');
        // A null frequency prints as an empty string, leaving only the unit: 1800 gives 1800Mhz.,
        // and null gives Mhz.
        sb.append(", fecuenciaMáxima=").append(frecuenciaMax != null?frecuenciaMax:"").append("Mhz.").append("\n");
        sb.append(", fecuenciaMínima=").append(frecuenciaMin != null?frecuenciaMin:"").append("Mhz.").append("\n");
        sb.append(", fecuenciaActual=").append(frecuenciaActual != null?frecuenciaActual:"").append("Mhz.").append("\n");
        sb.append('}');
        return sb.toString();
    }
}
