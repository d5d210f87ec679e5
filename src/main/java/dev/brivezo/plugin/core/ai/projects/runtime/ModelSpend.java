package dev.brivezo.plugin.core.ai.projects.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** What one model (at one effort level) cost in a conversation or session. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ModelSpend {
    private String model;
    private String effort;
    private double costUsd;

    /** A deep copy, so the copy's rows can grow without touching the original's. */
    public static List<ModelSpend> copyOf(List<ModelSpend> spend) {
        List<ModelSpend> copy = new ArrayList<>();
        if (spend != null) {
            for (ModelSpend row : spend) {
                copy.add(new ModelSpend(row.getModel(), row.getEffort(), row.getCostUsd()));
            }
        }
        return copy;
    }

    /** Adds {@code usd} to the row of this model and effort, making the row when it is new. */
    public static void add(List<ModelSpend> spend, String model, String effort, double usd) {
        for (ModelSpend row : spend) {
            if (Objects.equals(row.getModel(), model) && Objects.equals(row.getEffort(), effort)) {
                row.setCostUsd(row.getCostUsd() + usd);
                return;
            }
        }
        spend.add(new ModelSpend(model, effort, usd));
    }
}
