/*
 * Builds the Compose screen bodies for a saved situation and for a walking route, and the
 * municipality link rows they can share. Each body reads its content from a JSONObject, shows it
 * in a ScrollBody, and ends with a save button whose label and colour follow the caller's saved
 * flag. Both bodies also hand an ActionPanel a prompt text for the assistant that limits it to
 * giving information. Clicks never change state here; they are passed to the open, link, save and
 * assistant callbacks.
 */
package de.lorsanex.navigator

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable private fun MunicipalityActions(lang:String,place:NativePlace?,open:(String)->Unit,link:(String)->Unit){
  val town=place?.municipality
  // The nullable String equals extension is case-insensitive here and returns false when town is
  // null, so a missing place is treated as not local.
  val local=town.equals("Engelskirchen",true)
  val registry="https://verwaltung.bund.de/"
  val localPortal="https://egov.engelskirchen.de/"
  // The municipality row appears only when a town name exists; it points to the local site for the
  // matching town and to the federal registry for any other.
  town?.let{NativeRow(it,"municipality",{link(if(local)"https://www.engelskirchen.de/" else registry)},place?.plz)}
  // The portal row always shows, so even a null place still gives one link.
  NativeRow("Bundesportal","page",{link(if(local)localPortal else registry)})
  // News and the waste calendar are offered only for the one hard-coded town.
  if(local){
    NativeRow(NativeUi.text("news",lang),"news",{open("news")})
    NativeRow("Abfallkalender","life",{link("https://www.bavweb.de/Bergischer-Abfallwirtschaftsverband/Abfuhrkalender-Service/Engelskirchen/")})
  }
}

@Composable private fun SituationBody(catalog:NativeCatalog,situation:JSONObject,lang:String,open:(String)->Unit,onOpenUrl:(String)->Unit,save:()->Unit,saved:Boolean){
  val t={key:String->NativeUi.text(key,lang)}
  // Instructions in the requested language, falling back to German
  val instructions=situation.optJSONObject("instructions")?.let{it.optJSONObject(lang)?:it.optJSONObject("de")}
  val heading=phrase(situation,"title",lang)
  ScrollBody{
    Text(phrase(situation,"summary",lang),style=MaterialTheme.typography.bodyLarge)
    if(heading.isNotEmpty())Text(heading,color=NativeInk.MutedText)
    // An absent or empty steps array skips the panel. The prompt lambda gets the tapped index and
    // looks that step up in the same list. startOnCurrent is the inverse of saved, so an unsaved
    // situation starts on the current step.
    instructions?.optJSONArray("steps")?.let(NativeUi::phraseList)?.takeIf{it.isNotEmpty()}?.let{steps->
      ActionPanel(NativeUi.text("steps",lang),steps.mapIndexed{index,step->Pair(step,"${index+1}.")},{index->
        val step=steps[index]
        "What needs my attention: $heading\n\nWhat matters here: ${phrase(situation,"summary",lang)}\n\nStep: $step\n\nI need information only. Do not call, send, submit, pay, sign, upload, change data, or create a public reference without naming the action and requiring my consent. Ask one question at a time."
      },startOnCurrent=!saved,onStartAssistant={startAI(it,null,includeSelected=false)})
    }
    instructions?.optJSONArray("documents")?.let(NativeUi::phraseList)?.takeIf{it.isNotEmpty()}?.let{docs->
      SectionTitle(t("docs"))
      Card(colors=CardDefaults.cardColors(NativeInk.Surface),border=BorderStroke(1.dp,NativeInk.Line)){Column(Modifier.padding(16.dp),verticalArrangement=Arrangement.spacedBy(7.dp)){docs.forEach{RowText(it,Modifier,true)}}}
    }
    // Only kind "water_record" adds link rows, and with a null place local is false, so just the
    // portal row to the registry appears.
    situation.optString("kind").takeIf{it=="water_record"}?.let{MunicipalityActions(lang,null,open,onOpenUrl)}
    Spacer(Modifier.height(10.dp))
    // The button always calls save; saved only changes its colour and label.
    Button({save()},shape=RoundedCornerShape(14.dp),colors=ButtonDefaults.buttonColors(if(saved)NativeInk.Muted else NativeInk.Pine)){Text(t(if(saved)"saved" else "save"))}
  }
}

/**
 * saved defaults to false, so callers that omit it always see the unsaved label and colour.
 */
@Composable private fun WalkBody(route:JSONObject,lang:String,open:(String)->Unit,onOpenUrl:(String)->Unit,save:()->Unit,share:()->Unit,saved:Boolean=false){
  val t={key:String->NativeUi.text(key,lang)}
  val summary=routeSummary(route,lang)
  ScrollBody{
    Text(summary,style=MaterialTheme.typography.bodyLarge)
    Text(t("verify"),color=NativeInk.MutedText)
    // There is one fixed entry, so the prompt lambda ignores the index and always sends the same
    // route-scoped rules.
    ActionPanel(t("question_about"),listOf(Pair("Was ist in Reichweite?","Dinge")),{_->
      "Please answer this from the walking route I already selected.\n\nRoute: $summary\n\nRules:\n- Do not ask me to choose an area or category.\n- Start with three useful categories that are actually visible or reachable on this route.\n- Stay within this nearby walk; do not broaden to the whole municipality.\n- Ask one short question only when it would materially improve the route.\n- Do not invent places, hours, opening state, exact distances or direction.\n- Legal, official and health matters remain information only.\n- I must explicitly request and approve saving, sharing or sending anything."
    },onStartAssistant={startAIChat(it)},singleAction=true)
    (route.optJSONArray("stops")?:org.json.JSONArray()).let{stops->Column(verticalArrangement=Arrangement.spacedBy(8.dp)){repeat(stops.length()){index->stops.optJSONObject(index)?.let{StopCard(it,lang)}}}}
    Spacer(Modifier.height(10.dp))
    Button({save()},shape=RoundedCornerShape(14.dp),colors=ButtonDefaults.buttonColors(if(saved)NativeInk.Muted else NativeInk.Pine)){Text(t(if(saved)"saved" else "save"))}
  }
}
