package com.ralnotor.troposphere.interactions.proto;

import com.ralnotor.troposphere.models.FastVector;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.StringJoiner;

/**
 * The drug interactions database: four FastVector tables one after another. drugs holds Drug
 * entries sorted by drug id, names holds Name entries sorted by name ignoring case, groups holds
 * Group entries (the drugs of a group and the interactions it takes part in) and interactions holds
 * Interaction entries (two groups that interact). Drugs, groups and interactions refer to each
 * other by table index.
 */
public class InxSearch {
    private final FastVector drugs;
    private final FastVector names;
    private final FastVector groups;
    private final FastVector interactions;

    public InxSearch(byte[] data) {
        drugs = new FastVector(data, 0);
        names = new FastVector(data, drugs.getEnd());
        groups = new FastVector(data, names.getEnd());
        interactions = new FastVector(data, groups.getEnd());
    }

    /**
     * The drug table index of the drug with this id, by binary search; -1 when no drug has it.
     */
    public int findDrugIx(int drugId) {
        int low = 0;
        int high = drugs.getCount() - 1;
        try {
            while (low <= high) {
                int mid = (low + high) >>> 1;
                int id = Drug.Companion.parseFrom(drugs.getEntry(mid)).getDrugId();
                if (id == drugId) {
                    return mid;
                } else if (id < drugId) {
                    low = mid + 1;
                } else {
                    high = mid - 1;
                }
            }
        } catch (IOException e) {
            // A table that can't be read has no such drug.
        }
        return -1;
    }

    public FastVector getDrugs() {
        return drugs;
    }

    /**
     * The interaction with this ixn id, or null when none has it.
     */
    public Interaction findInteraction(long ixnId) throws IOException {
        for (int ix = 0; ix < interactions.getCount(); ix++) {
            Interaction interaction = Interaction.parseFrom(interactions.getEntry(ix));
            if (interaction.getIxn_id2() == ixnId) {
                return interaction;
            }
        }
        return null;
    }

    /**
     * The names of the group's drugs, joined by ", ".
     */
    public String getGroupNames(int group) throws IOException {
        StringJoiner names = new StringJoiner(", ");
        for (int ix : Group.parseFrom(groups.getEntry(group)).getDrugs()) {
            names.add(Drug.Companion.parseFrom(drugs.getEntry(ix)).getName());
        }
        return names.toString();
    }

    /**
     * The number of interactions getInteractions lists.
     */
    public int getInteractionCount(Drug[] drugs) throws IOException {
        return getInteractions(drugs).size();
    }

    /**
     * The interactions (one per ixn id) between two different drugs of the list: an interaction
     * of one of a drug's groups counts when another drug of the list is in its other group.
     */
    public Collection<Interaction> getInteractions(Drug[] drugs) throws IOException {
        // For each group of the listed drugs, the positions of the listed drugs in it.
        HashMap<Integer, HashSet<Integer>> members = new HashMap<>();
        for (int i = 0; i < drugs.length; i++) {
            for (int group : drugs[i].getGroups()) {
                members.computeIfAbsent(group, g -> new HashSet<>()).add(i);
            }
        }
        HashSet<Integer> read = new HashSet<>();
        LinkedHashMap<Long, Interaction> found = new LinkedHashMap<>();
        for (int group : members.keySet()) {
            for (int ix : Group.parseFrom(groups.getEntry(group)).getIxns()) {
                if (!read.add(ix)) {
                    continue;
                }
                Interaction interaction = Interaction.parseFrom(interactions.getEntry(ix));
                HashSet<Integer> first = members.get(interaction.getGroup1());
                HashSet<Integer> second = members.get(interaction.getGroup2());
                // A drug alone in both groups does not interact with itself.
                if (first != null && second != null && !(first.size() == 1 && first.equals(second))) {
                    found.putIfAbsent(interaction.getIxn_id2(), interaction);
                }
            }
        }
        return found.values();
    }

    public FastVector getNames() {
        return names;
    }
}
