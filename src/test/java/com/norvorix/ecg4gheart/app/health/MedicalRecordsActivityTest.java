/*
 * Exercises the medical-record screens opened from the Mine grid: the allergy text, the
 * family-disease list, and the visit records with their drugs and photos. The helpers openRecords,
 * saveAllergy and saveDisease drive each editor, wait for it to finish and hand its result back to
 * the screen that started it. The first test then waits for the opener to show the new text. Each
 * test signs in with its own phone number. The last test takes one visit through creation and
 * editing, then checks that its drug shows on the current-medication screen and, with the allergy,
 * on the aid card.
 */
package com.norvorix.ecg4gheart.app.health;

import com.norvorix.ecg4gheart.model.VisitingRecordModel;
import com.chad.library.adapter.base.BaseQuickAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.MainActivity;
import com.norvorix.ecg4gheart.app.mine.MineFragment;
import com.norvorix.ecg4gheart.model.FamilyDiseases;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MedicalRecordsActivityTest extends HealthTest {

    private MedicalRecordsActivity openRecords(MainActivity main) {
        tapMineItem(main, MineFragment.ITEM_MEDICAL);
        MedicalRecordsActivity records = next(main, MedicalRecordsActivity.class);
        // The condition is already true, so this call asserts nothing by itself; it only gives the
        // waitFor helper its one pass before the screen is used.
        waitFor(() -> true);
        return records;
    }

    private void saveAllergy(MedicalRecordsActivity records, String text) {
        tap(records, R.id.textAllergy);
        AllergicReactionActivity allergy = next(records, AllergicReactionActivity.class);
        type(allergy, R.id.edAllergic, text);
        tap(allergy, R.id.btnSave);
        // The editor must be finishing before its result is passed back to records. The closing
        // wait then holds until the records screen shows exactly the typed text.
        waitFor(allergy::isFinishing);
        returnResult(allergy, records);
        waitFor(() -> text(records, R.id.textAllergy).equals(text));
    }

    /** Opens the disease editor from a row of the family-disease list, fills it and saves. */
    private void saveDisease(FamilyDiseasesActivity list, int position, String relationship, String disease) {
        // The row at position selects what is edited: a saved entry opens for editing, and the row
        // after the saved ones opens an empty editor.
        row(list.findViewById(R.id.recyclerView), position).performClick();
        FamilyDiseasesAddActivity editor = next(list, FamilyDiseasesAddActivity.class);
        type(editor, R.id.textRelationship, relationship);
        type(editor, R.id.textDisease, disease);
        tap(editor, R.id.btnSave);
        waitFor(editor::isFinishing);
        returnResult(editor, list);
    }

    @Test
    public void theAllergyIsSavedAndReadBackAndOpensTheVisitRecords() {
        MainActivity main = signIn("13508200001", "病历");
        MedicalRecordsActivity records = openRecords(main);
        // a new user's record: the link opens once its id is in
        waitFor(() -> {
            // The tap is repeated inside the wait because the link starts nothing until the new
            // user's record id is loaded.
            tap(records, R.id.textRecord);
            return shadowOf(records).peekNextStartedActivity() != null;
        });
        // The id defaults to 0 when the extra is absent. It is kept so the reopened screen below
        // can be checked to link the same record.
        int id = next(records, VisitRecordsActivity.class).getIntent().getIntExtra("id", 0);

        saveAllergy(records, "青霉素");
        records.finish();
        // A fresh records screen must read the allergy back, prefill the allergy editor with it,
        // and open the visit records with the same id as before.
        MedicalRecordsActivity again = openRecords(main);
        waitFor(() -> text(again, R.id.textAllergy).equals("青霉素"));
        tap(again, R.id.textAllergy);
        assertEquals("青霉素", text(next(again, AllergicReactionActivity.class), R.id.edAllergic));
        tap(again, R.id.textRecord);
        assertEquals(id, next(again, VisitRecordsActivity.class).getIntent().getIntExtra("id", 0));
    }

    @Test
    public void aFamilyDiseaseIsAddedAndEdited() {
        MedicalRecordsActivity records = openRecords(signIn("13508200002", "病历"));
        tap(records, R.id.textIllness);
        FamilyDiseasesActivity list = next(records, FamilyDiseasesActivity.class);
        saveDisease(list, 0, "父亲", "高血压");
        // One saved disease plus one more row. This is why position 0 opened an empty editor on
        // the empty list, and why position 0 below opens the saved entry.
        assertEquals(2, rows(list, R.id.recyclerView));
        list.onBackPressed();
        returnResult(list, records);
        // The summary is relationship, a slash, the disease, then two spaces.
        waitFor(() -> text(records, R.id.textIllness).equals("父亲/高血压  "));

        tap(records, R.id.textIllness);
        FamilyDiseasesActivity again = next(records, FamilyDiseasesActivity.class);
        saveDisease(again, 0, "母亲", "糖尿病");
        again.onBackPressed();
        returnResult(again, records);
        // Only the new pair remains in the summary, so the second save replaced the entry instead
        // of adding one.
        waitFor(() -> text(records, R.id.textIllness).equals("母亲/糖尿病  "));
    }

    @Test
    public void theFamilyDiseaseListHoldsSix() {
        MedicalRecordsActivity records = openRecords(signIn("13508200003", "病历"));
        tap(records, R.id.textIllness);
        FamilyDiseasesActivity list = next(records, FamilyDiseasesActivity.class);
        // After i saves, row i is the row just past the saved entries, so each pass adds one
        // disease.
        for (int i = 0; i < 6; i++) {
            saveDisease(list, i, "亲属" + i, "病" + i);
        }
        // With six saved the count stays six and the last row has itemType 0, so no extra row is
        // left at six.
        assertEquals(6, rows(list, R.id.recyclerView));
        RecyclerView view = list.findViewById(R.id.recyclerView);
        List<?> rows = ((FamilyDiseasesAdapter) view.getAdapter()).getData();
        assertEquals(0, ((FamilyDiseases) rows.get(5)).itemType);
        list.onBackPressed();
        returnResult(list, records);
        // The summary joins every entry, so only its end is checked, against the sixth pair.
        waitFor(() -> text(records, R.id.textIllness).endsWith("亲属5/病5  "));
    }

    @Test
    public void aVisitWithADrugAndPhotosIsAddedEditedAndShownAsCurrentMedication() {
        MainActivity main = signIn("13508200004", "病历");
        MedicalRecordsActivity records = openRecords(main);
        saveAllergy(records, "青霉素");
        tap(records, R.id.textRecord);
        VisitRecordsActivity visits = next(records, VisitRecordsActivity.class);
        // Before any visit the list holds one row, and clicking it opens an empty visit.
        waitFor(() -> rows(visits, R.id.recyclerView) == 1);

        row(visits.findViewById(R.id.recyclerView), 0).performClick();
        VisitRecordsDetailActivity visit = next(visits, VisitRecordsDetailActivity.class);
        // Saving an empty visit is refused, and the visit time is checked first.
        tap(visit, R.id.save);
        assertEquals("请选择就诊时间", toast());
        tap(visit, R.id.textTime);
        // pickDate takes the month as 1 to 12 and passes it to the DatePicker minus one, so 3
        // becomes 2 there.
        pickDate(2024, 3, 5);
        type(visit, R.id.textName, "市人民医院");
        tap(visit, R.id.textDepartment);
        pick(0);
        type(visit, R.id.textDesc, "胸闷");
        type(visit, R.id.textResult, "早搏");
        tap(visit, R.id.textDrug);
        VisitRecordsDrugActivity drugs = next(visit, VisitRecordsDrugActivity.class);
        // On the empty drug list, row 0 opens a blank drug editor.
        row(drugs.findViewById(R.id.recyclerView), 0).performClick();
        VisitDrugDetailActivity drug = next(drugs, VisitDrugDetailActivity.class);
        type(drug, R.id.textName, "阿司匹林");
        type(drug, R.id.textCount, "1");
        type(drug, R.id.textDose, "100mg");
        type(drug, R.id.textTreatment, "30天");
        tap(drug, R.id.textTime);
        pickDate(2024, 3, 5);
        tap(drug, R.id.save);
        // Results go back up two levels, drug to drug list and drug list to visit, before the
        // visit's photos are added.
        returnResult(drug, drugs);
        tap(drugs, R.id.save);
        returnResult(drugs, visit);
        // Each addPhoto waits for exactly one more row, so the visit holds two photos after these
        // calls.
        addPhoto(visit, R.id.recordsImage, R.id.recyclerView);
        addPhoto(visit, R.id.recordsImage, R.id.recyclerView);
        tap(visit, R.id.save);
        waitFor(visit::isFinishing);
        returnResult(visit, visits);
        // Two rows: the saved visit plus the row that adds one.
        waitFor(() -> rows(visits, R.id.recyclerView) == 2);

        // edit: one photo deleted, the result changed, the drug's dose changed and a photo added
        row(visits.findViewById(R.id.recyclerView), 0).performClick();
        VisitRecordsDetailActivity edit = next(visits, VisitRecordsDetailActivity.class);
        assertEquals("早搏", text(edit, R.id.textResult));
        // The delete icon of the first of the two photos, leaving one.
        row(edit.findViewById(R.id.recyclerView), 0).findViewById(R.id.iconDelete).performClick();
        waitFor(() -> rows(edit, R.id.recyclerView) == 1);
        type(edit, R.id.textResult, "房性早搏");
        tap(edit, R.id.textDrug);
        VisitRecordsDrugActivity visitDrugs = next(edit, VisitRecordsDrugActivity.class);
        // The saved drug plus the adding row.
        waitFor(() -> rows(visitDrugs, R.id.recyclerView) == 2);
        row(visitDrugs.findViewById(R.id.recyclerView), 0).performClick();
        VisitDrugDetailActivity drugEdit = next(visitDrugs, VisitDrugDetailActivity.class);
        type(drugEdit, R.id.textDose, "50mg");
        // This photo goes to the drug's own picture list, not the visit's.
        addPhoto(drugEdit, R.id.drugImage, R.id.recyclerViewPic);
        tap(drugEdit, R.id.save);
        waitFor(drugEdit::isFinishing);
        returnResult(drugEdit, visitDrugs);
        // findViewById returns the first drugDose view in the tree, which here is the edited
        // drug's row.
        waitFor(() -> text(visitDrugs, R.id.drugDose).equals("50mg"));
        visitDrugs.finish();
        tap(edit, R.id.save);
        waitFor(edit::isFinishing);
        returnResult(edit, visits);
        RecyclerView visitList = visits.findViewById(R.id.recyclerView);
        // The adapter's model for row 0 is checked rather than a view, so the wait passes only
        // once the saved visit data has the new result.
        waitFor(() -> "房性早搏".equals(((VisitingRecordModel) ((BaseQuickAdapter<?, ?>) visitList.getAdapter()).getItem(0)).diagnosticResult));

        row(visitList, 0).performClick();
        VisitRecordsDetailActivity saved = next(visits, VisitRecordsDetailActivity.class);
        assertEquals("房性早搏", text(saved, R.id.textResult));
        // The deleted photo stays gone after saving: one of the two remains.
        assertEquals(1, rows(saved, R.id.recyclerView));

        tapMineItem(main, MineFragment.ITEM_MEDICATION);
        CurrentMedicationActivity current = next(main, CurrentMedicationActivity.class);
        // Both the row count and a non-empty name are awaited, since the row may appear before its
        // text is filled.
        waitFor(() -> rows(current, R.id.recyclerView) == 1 && !text(current, R.id.drugName).isEmpty());
        assertEquals("阿司匹林", text(current, R.id.drugName));
        assertEquals("50mg", text(current, R.id.drugDose));
        // The current drug carries the one photo added while editing it.
        assertEquals(1, ((VisitRecordsDrugAdapter) ((RecyclerView) current.findViewById(R.id.recyclerView))
                .getAdapter()).getItem(0).pics.size());

        tapMineItem(main, MineFragment.ITEM_AID);
        AidInfoActivity card = next(main, AidInfoActivity.class);
        // The medication summary ends with two spaces, like the family-disease summary.
        waitFor(() -> text(card, R.id.medication).equals("阿司匹林  "));
        assertEquals("青霉素", text(card, R.id.allergy));
    }
}
