// Stand-in for Brigadier's Suggestions: the completions collected for one argument.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    public Suggestions(List<Suggestion> suggestions) {
    }
}
